// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec (the real mod loader is not available here).
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.neoforged.fml.config.IConfigSpec;

/** A TOML config's entries with defaults, comments and ranges; night-config reads and writes the file. */
public final class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    public synchronized boolean isLoaded() { return file != null; }

    /**
     * Reads the file if it exists: a missing, mistyped or out-of-range entry takes its corrected value (range entries
     * are clamped, the rest fall back to the default), unknown entries are dropped, and the file is rewritten when
     * anything changed. An unreadable file is kept as <name>.bak and replaced by the defaults. No file: the defaults
     * are written.
     */
    @Override
    public synchronized void load(Path file) {
        // This stub has the spec read, correct and write the file itself; in NeoForge the loader's
        // config tracker opens the file and hands the spec the parsed config.
        CommentedConfig read = null;
        if (Files.exists(file)) {
            try {
                read = TomlFormat.instance().createParser().parse(Files.readString(file));
            } catch (ParsingException | IOException e) {
                backUp(file);
            }
        }
        for (ConfigValue<?> value : values) value.accept(read == null ? null : read.get(value.path));
        this.file = file;
        if (read == null || !read.equals(toToml())) save();
    }

    /** Writes the current values to the file. */
    public synchronized void save() {
        if (file == null) throw new IllegalStateException("Cannot save a config that is not loaded");
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            TomlFormat.instance().createWriter().write(toToml(), file, WritingMode.REPLACE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private CommentedConfig toToml() {
        CommentedConfig toml = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            toml.set(value.path, value.value);
            if (value.comment != null) toml.setComment(value.path, value.comment);
        }
        return toml;
    }

    private static void backUp(Path file) {
        try {
            Files.move(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Set<List<String>> paths = new HashSet<>();
        private String comment;

        /** The comment written above the next defined entry. */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(split(path), defaultValue, comment));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            if (!(min <= defaultValue && defaultValue <= max)) {
                throw new IllegalArgumentException("Default " + defaultValue + " of " + path + " is outside " + min + " ~ " + max);
            }
            String range = "Range: " + min + " ~ " + max;
            return add(new DoubleValue(split(path), defaultValue, comment == null ? range : comment + "\n" + range, min, max));
        }

        public ModConfigSpec build() { return new ModConfigSpec(List.copyOf(values)); }

        private <V extends ConfigValue<?>> V add(V value) {
            List<String> path = ((ConfigValue<?>) value).path;
            if (!paths.add(path)) throw new IllegalArgumentException("Config entry " + String.join(".", path) + " defined twice");
            values.add(value);
            comment = null;
            return value;
        }

        private List<String> split(String path) { return List.copyOf(Arrays.asList(path.split("\\."))); }
    }

    public abstract static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        public T get() {
            synchronized (spec) {
                if (spec.file == null) throw new IllegalStateException("Cannot get config value before config is loaded");
                return value;
            }
        }

        /** Takes effect at once; the file changes on save(). */
        public void set(T value) {
            synchronized (spec) {
                if (spec.file == null) throw new IllegalStateException("Cannot set config value before config is loaded");
                // This stub corrects the value when it is set (ranges are clamped, wrong types
                // fall back to the default), whereas NeoForge's set stores the value as given.
                this.value = correct(value, defaultValue);
            }
        }

        private void accept(Object raw) { value = correct(raw, defaultValue); }

        /** The value to keep for what the file (or a caller) gave. */
        abstract T correct(Object raw, T defaultValue);
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) { super(path, defaultValue, comment); }

        @Override
        Boolean correct(Object raw, Boolean defaultValue) { return raw instanceof Boolean b ? b : defaultValue; }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Double correct(Object raw, Double defaultValue) {
            if (!(raw instanceof Number number) || Double.isNaN(number.doubleValue())) return defaultValue;
            return Math.max(min, Math.min(max, number.doubleValue()));
        }
    }
}
