// Stand-in for the server: a plug-in's base class with its config.yml under plugins/<name>/.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {

    private final String name = String.valueOf(Bukkit.getServer().getDescription().get("name"));
    private final File configFile = new File(new File("plugins", name), "config.yml");
    private ConfigurationSection config;

    @Override
    public String getName() {
        return name;
    }

    public ConfigurationSection getConfig() {
        if(config == null) reloadConfig();
        return config;
    }

    // Reads config.yml from disk, or the bundled one while no file exists.
    public void reloadConfig() {
        // Only one source is read here, unlike Bukkit, which also loads the bundled config.yml as
        // defaults beneath an existing file.
        try(InputStream in = configFile.exists() ? new FileInputStream(configFile) : bundledConfig()) {
            config = new ConfigurationSection(new Yaml().load(in));
        } catch(IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public void saveConfig() {
        configFile.getParentFile().mkdirs();
        try(Writer out = new FileWriter(configFile)) {
            new Yaml().dump(getConfig().getValues(), out);
        } catch(IOException ex) {
            // A failed write throws here, unlike Bukkit, which logs the error and returns.
            throw new UncheckedIOException(ex);
        }
    }

    // Writes the bundled config.yml when no file exists yet.
    public void saveDefaultConfig() {
        if(configFile.exists()) return;
        configFile.getParentFile().mkdirs();
        try(InputStream in = bundledConfig()) {
            Files.copy(in, configFile.toPath());
        } catch(IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private InputStream bundledConfig() {
        return getClass().getResourceAsStream("/config.yml");
    }
}
