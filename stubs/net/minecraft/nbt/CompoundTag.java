// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag (the real game is not available here).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    /** A byte, int, long, float, double or string entry, typed by its NBT id. */
    private record Value(byte getId, Object value) implements Tag {
        @Override public Tag copy() { return this; }
        /**
         * Numbers print without the SNBT type suffix and strings without escaping, so a byte 1
         * shows as 1 and a long 5 as 5, where the game prints 1b, 5L, 1.5f and 2.0d and escapes
         * quotes.
         */
        @Override public String toString() { return value instanceof String s ? '"' + s + '"' : value.toString(); }
    }

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    public Tag put(String key, Tag tag) { return tags.put(key, tag); }
    public void putBoolean(String key, boolean value) { tags.put(key, new Value((byte) TAG_BYTE, (byte) (value ? 1 : 0))); }
    public void putInt(String key, int value) { tags.put(key, new Value((byte) TAG_INT, value)); }
    public void putLong(String key, long value) { tags.put(key, new Value((byte) TAG_LONG, value)); }
    public void putFloat(String key, float value) { tags.put(key, new Value((byte) TAG_FLOAT, value)); }
    public void putDouble(String key, double value) { tags.put(key, new Value((byte) TAG_DOUBLE, value)); }
    public void putString(String key, String value) { tags.put(key, new Value((byte) TAG_STRING, value)); }

    public boolean contains(String key) { return tags.containsKey(key); }

    /** Type 99 matches any numeric entry (ids 1 to 6), as in the real game. */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        int id = tag.getId();
        return id == type || type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    private Number number(String key) {
        return contains(key, TAG_ANY_NUMERIC) ? (Number) ((Value) tags.get(key)).value() : 0;
    }

    public boolean getBoolean(String key) { return number(key).byteValue() != 0; }
    public int getInt(String key) { return number(key).intValue(); }
    public long getLong(String key) { return number(key).longValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public String getString(String key) { return contains(key, TAG_STRING) ? (String) ((Value) tags.get(key)).value() : ""; }

    /** The stored instance when present; otherwise a new empty tag that is not attached. */
    public CompoundTag getCompound(String key) {
        return contains(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag();
    }

    public void remove(String key) { tags.remove(key); }
    public boolean isEmpty() { return tags.isEmpty(); }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag other && tags.equals(other.tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        return tags.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}
