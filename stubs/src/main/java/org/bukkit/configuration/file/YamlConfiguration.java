/*
 * Malformed YAML throws; Bukkit instead logs and yields empty.
 */
package org.bukkit.configuration.file;

import java.io.Reader;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for the Bukkit API's YAML configuration, read with SnakeYAML. */
public class YamlConfiguration extends ConfigurationSection {
    public YamlConfiguration(Map<?, ?> values) {
        super(values);
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        Object root = new Yaml().load(reader);
        return new YamlConfiguration(root instanceof Map<?, ?> map ? map : null);
    }
}
