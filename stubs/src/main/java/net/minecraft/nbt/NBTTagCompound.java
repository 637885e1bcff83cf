/* Stand-in for Minecraft 1.7.10's NBTTagCompound, not the real one: named values in a map. As in the
   game, a missing key or one of another type reads as 0 / "" / a new empty compound, except that
   reading a key of another type as a compound fails (a ClassCastException), as the game's does. */
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NBTTagCompound {
    private final Map<String, Object> tags = new LinkedHashMap<String, Object>();

    private Number number(String key) {
        Object v = tags.get(key);
        return v instanceof Number ? (Number) v : 0;
    }

    /** hasKey */
    public boolean func_74764_b(String key) { return tags.containsKey(key); }

    /** getInteger */
    public int func_74762_e(String key) { return number(key).intValue(); }

    /** getDouble */
    public double func_74769_h(String key) { return number(key).doubleValue(); }

    /** getFloat */
    public float func_74760_g(String key) { return number(key).floatValue(); }

    /** getLong */
    public long func_74763_f(String key) { return number(key).longValue(); }

    /** getShort */
    public short func_74765_d(String key) { return number(key).shortValue(); }

    /** getByte */
    public byte func_74771_c(String key) { return number(key).byteValue(); }

    /** getString */
    public String func_74779_i(String key) {
        Object v = tags.get(key);
        return v == null || v instanceof NBTTagCompound || v instanceof byte[] ? "" : String.valueOf(v);
    }

    /** getByteArray */
    public byte[] func_74770_j(String key) {
        Object v = tags.get(key);
        return v instanceof byte[] ? (byte[]) v : new byte[0];
    }

    /** getCompoundTag */
    public NBTTagCompound func_74775_l(String key) {
        Object v = tags.get(key);
        return v == null ? new NBTTagCompound() : (NBTTagCompound) v;
    }

    /** setInteger */
    public void func_74768_a(String key, int value) { tags.put(key, value); }

    /** setString */
    public void func_74778_a(String key, String value) { tags.put(key, value); }

    /** setTag */
    public void func_74782_a(String key, NBTTagCompound value) { tags.put(key, value); }

    /** func_150296_c: the keys */
    public Set<String> func_150296_c() { return tags.keySet(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':');
            sb.append(e.getValue() instanceof String ? "\"" + e.getValue() + "\"" : e.getValue());
        }
        return sb.append('}').toString();
    }
}
