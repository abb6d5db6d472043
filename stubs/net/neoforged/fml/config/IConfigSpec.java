// Stand-in for FML's net.neoforged.fml.config.IConfigSpec (the real mod loader is not available here).
package net.neoforged.fml.config;

import java.nio.file.Path;

/** A config's structure; the loader hands it the file it lives in. */
public interface IConfigSpec {
    /** Host: reads the file (correcting it) or creates it with the defaults. */
    void load(Path file);
}
