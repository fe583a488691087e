// Stand-in for com.closebee.agent.FileAgentStore of the maker's agent platform library (not served by any registry).
package com.closebee.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * An agent's state as a properties file, read on every get and written at once on every set.
 */
public class FileAgentStore {

    private final File file;

    public FileAgentStore(File file) {
        this.file = file;
    }

    public String get(String key, String def) {
        synchronized(FileAgentStore.class) {
            return load().getProperty(key, def);
        }
    }

    public void set(String key, String value) {
        synchronized(FileAgentStore.class) {
            Properties p = load();
            p.setProperty(key, value);
            file.getParentFile().mkdirs();
            try(OutputStream out = new FileOutputStream(file)) {
                p.store(out, null);
            } catch(IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private Properties load() {
        Properties p = new Properties();
        if(file.isFile()) {
            try(InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch(IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return p;
    }
}
