// Stand-in for the server: a section of a YAML file, keyed by strings (numeric keys such as 5: too).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public ConfigurationSection(Map<?, ?> map) {
        if(map != null) {
            for(Map.Entry<?, ?> entry : map.entrySet()) values.put(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Set<String> getKeys(boolean deep) {
        // Ignores deep: only top-level keys come back, while Bukkit's true also lists nested ones.
        return values.keySet();
    }

    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : String.valueOf(value);
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<String>();
        Object value = values.get(path);
        if(value instanceof List) {
            for(Object element : (List<?>) value) list.add(String.valueOf(element));
        }
        return list;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public long getLong(String path) {
        Object value = values.get(path);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = values.get(path);
        return value instanceof Map ? new ConfigurationSection((Map<?, ?>) value) : null;
    }

    public void set(String path, Object value) {
        // Dotted paths are stored as one key here; Bukkit splits them into sections.
        values.put(path, value);
    }
}
