// Stand-in for the Bukkit API: values under dotted paths ("<uuid>.code") in nested sections, kept as YAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration {
    private final Map<String, Object> root = new LinkedHashMap<>();

    /** Reads YAML into this configuration; keys become strings, so "5:" is found at "....5". */
    protected void loadFromString(String yaml) {
        Object loaded = new Yaml().load(yaml);
        if (loaded instanceof Map<?, ?> map) {
            root.putAll(stringKeys(map));
        }
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> section = new LinkedHashMap<>();
        map.forEach((key, value) -> section.put(String.valueOf(key), value instanceof Map<?, ?> inner ? stringKeys(inner) : value));
        return section;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), root.isEmpty() ? "" : new Yaml(options).dump(root));
    }

    /** The section that holds the last part of the path, made on the way when create is true, else null if missing. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> section(String[] parts, boolean create) {
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1 && section != null; i++) {
            Object next = section.get(parts[i]);
            if (!(next instanceof Map) && create) {
                next = new LinkedHashMap<String, Object>();
                section.put(parts[i], next);
            }
            section = next instanceof Map ? (Map<String, Object>) next : null;
        }
        return section;
    }

    public Object get(String path) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = section(parts, false);
        return section == null ? null : section.get(parts[parts.length - 1]);
    }

    /** A null value removes the key. */
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        if (value == null) {
            Map<String, Object> section = section(parts, false);
            if (section != null) {
                section.remove(parts[parts.length - 1]);
            }
        } else {
            section(parts, true).put(parts[parts.length - 1], value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return contains(path);
    }

    /** A new set of the top-level keys; the plug-in asks for no deeper ones. */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(root.keySet());
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, 0);
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    /** A new, changeable list, empty when the key is missing. */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List<?> values) {
            values.forEach(value -> list.add(String.valueOf(value)));
        }
        return list;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> list = new ArrayList<>();
        for (String value : getStringList(path)) {
            list.add(Integer.valueOf(value));
        }
        return list;
    }
}
