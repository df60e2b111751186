/*
 * Converts item stacks to and from text for storage. Each item is written through Bukkit object
 * streams and then Base64-encoded; lists are stored as JSON arrays of those strings, and the
 * buffer form adds a per-entry count. The two Base64 primitives turn any failure into a
 * RuntimeException, and the list readers log and rethrow it, so a caller gets the whole list or an
 * exception, never part of one. The single-item pair instead maps null, air, empty or unreadable
 * input to null. Each writer has a matching reader: serializeBuffer/deserializeBuffer,
 * serializeList/deserializeList, serializeItem/deserializeItem.
 */
package com.galvitec.villagerblocks.bukkit.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class ItemSerializer {

    private static final Gson GSON = new GsonBuilder().create();
    private static final Logger LOGGER = Logger.getLogger("SteadfastVillagers");

    public static String itemStackToBase64(ItemStack item) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream);
            dataOutput.writeObject(item);
            dataOutput.close();
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } catch (Exception e) {
            // Checked stream errors are wrapped as unchecked so callers and the JSON helpers need
            // no throws clause.
            throw new RuntimeException("Failed to serialize item", e);
        }
    }

    public static ItemStack itemStackFromBase64(String base64) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(base64));
            BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream);
            // If the stream holds something other than an ItemStack, the cast throws
            // ClassCastException, which the catch wraps like any decode failure.
            ItemStack item = (ItemStack) dataInput.readObject();
            dataInput.close();
            return item;
        } catch (Exception e) {
            throw new RuntimeException("Failed to deserialize item", e);
        }
    }

    public static String serializeBuffer(Map<ItemStack, Integer> buffer) {
        JsonArray array = new JsonArray();
        for (Map.Entry<ItemStack, Integer> entry : buffer.entrySet()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("item", itemStackToBase64(entry.getKey()));
            obj.addProperty("count", entry.getValue());
            array.add(obj);
        }
        return GSON.toJson(array);
    }

    public static List<ItemStack> deserializeBuffer(String json) {
        List<ItemStack> items = new ArrayList<>();
        // Null or empty input gives an empty list without logging, so a missing column reads as an
        // empty buffer.
        if (json == null || json.isEmpty()) {
            return items;
        }
        try {
            // Malformed text throws JsonSyntaxException from the parser. Valid JSON that is not an
            // array throws from getAsJsonArray and lands in the generic branch instead.
            JsonArray array = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement elem : array) {
                JsonObject obj = elem.getAsJsonObject();
                ItemStack item = itemStackFromBase64(obj.get("item").getAsString());
                int count = obj.get("count").getAsInt();
                // The stored count replaces the amount in the serialized stack. For example,
                // {item: one emerald, count: 64} comes back as a stack of 64 emeralds. Map keys
                // are not rebuilt; only the list of adjusted stacks is returned.
                item.setAmount(count);
                items.add(item);
            }
        } catch (JsonSyntaxException e) {
            // Corrupted JSON - log a warning and fail, so no partial buffer is taken for the stored one
            String preview = json.length() > 100 ? json.substring(0, 100) + "..." : json;
            LOGGER.warning("Corrupted JSON in input buffer: " + preview);
            // The original JsonSyntaxException is rethrown unchanged, so callers see two exception
            // types: this one for bad JSON and IllegalArgumentException for bad entries.
            throw e;
        } catch (Exception e) {
            // Other errors (Base64 decoding, item deserialization, etc.)
            LOGGER.severe("Unexpected error deserializing input buffer: " + e.getMessage());
            throw new IllegalArgumentException("Bad input buffer entry: " + e.getMessage(), e);
        }
        return items;
    }

    public static String serializeList(List<ItemStack> items) {
        JsonArray array = new JsonArray();
        for (ItemStack item : items) {
            // Unlike the buffer form, no count is stored, so each stack keeps the amount it was
            // serialized with.
            array.add(itemStackToBase64(item));
        }
        return GSON.toJson(array);
    }

    public static List<ItemStack> deserializeList(String json) {
        List<ItemStack> items = new ArrayList<>();
        if (json == null || json.isEmpty()) {
            return items;
        }
        try {
            JsonArray array = JsonParser.parseString(json).getAsJsonArray();
            for (JsonElement elem : array) {
                // An element that is not a JSON string makes getAsString throw, which the generic
                // branch below turns into IllegalArgumentException.
                items.add(itemStackFromBase64(elem.getAsString()));
            }
        } catch (JsonSyntaxException e) {
            // Corrupted JSON - log a warning and fail, so no partial buffer is taken for the stored one
            String preview = json.length() > 100 ? json.substring(0, 100) + "..." : json;
            LOGGER.warning("Corrupted JSON in output buffer: " + preview);
            throw e;
        } catch (Exception e) {
            // Other errors (Base64 decoding, item deserialization, etc.)
            LOGGER.severe("Unexpected error deserializing output buffer: " + e.getMessage());
            throw new IllegalArgumentException("Bad output buffer entry: " + e.getMessage(), e);
        }
        return items;
    }

    /**
     * Serializes a single ItemStack to a Base64 string.
     * Returns null if the item is null or air.
     */
    public static String serializeItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        // There is no catch here, so a serialization failure still propagates as a
        // RuntimeException, unlike deserializeItem, which swallows errors.
        return itemStackToBase64(item);
    }

    /**
     * Deserializes a Base64 string to an ItemStack.
     * Returns null if the string is null, empty, or invalid.
     */
    public static ItemStack deserializeItem(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            return itemStackFromBase64(base64);
        } catch (Exception e) {
            // At most 50 characters are logged, plus "..." when the string is longer.
            String preview = base64.length() > 50 ? base64.substring(0, 50) + "..." : base64;
            LOGGER.warning("Failed to deserialize item from base64: " + preview);
            return null;
        }
    }
}
