// Stand-in for the outside com.syrolix.armlib library: a result being written into the cache.
package com.syrolix.armlib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPOutputStream;

public class Pipe {
    private final File target, partial;
    private final OutputStream source;

    Pipe(File target) throws IOException {
        this.target = target;
        this.partial = new File(target.getPath() + CacheManager.PARTIAL);
        this.source = new GZIPOutputStream(new FileOutputStream(partial));
    }

    /** The stream to write the result into, gzip-compressed on its way to the cache */
    public OutputStream getSource() {
        return source;
    }

    /** Closes the stream; the cached file is complete and readable after this */
    public void waitForCompletion() throws IOException {
        source.close();
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
