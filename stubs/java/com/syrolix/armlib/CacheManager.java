// Stand-in for the outside com.syrolix.armlib library: finished results in a folder on disk,
// gzip-compressed as key.ext, sticky ones kept apart in a sub-folder.
package com.syrolix.armlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CacheManager {
    static final String PARTIAL = ".part";
    private static final String DOWNLOAD_PATH = "/water-quality/batch/result-download/";

    private final File dir, stickyDir;

    public CacheManager(File dir) {
        this.dir = dir;
        this.stickyDir = new File(dir, "sticky");
        stickyDir.mkdirs();
    }

    public Pipe upload(BatchRequest request, String ext) throws IOException {
        return new Pipe(new File(request.isSticky() ? stickyDir : dir, request.getKey() + "." + ext));
    }

    /** The stored result of that file name, or null when absent */
    public InputStream readResult(String name) {
        for (File folder : new File[]{stickyDir, dir}) {
            File file = new File(folder, name);
            try {
                if (file.isFile() && folder.equals(file.getParentFile()) && !name.endsWith(PARTIAL)) {
                    return new FileInputStream(file);
                }
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /** The download URL of the stored result for the key, or null when there is none */
    String urlFor(String key) {
        for (File folder : new File[]{stickyDir, dir}) {
            for (String name : folder.list()) {
                if (name.startsWith(key + ".") && !name.endsWith(PARTIAL)) return DOWNLOAD_PATH + name;
            }
        }
        return null;
    }

    public void clearNonSticky() {
        delete(dir);
    }

    public void clear() {
        delete(dir);
        delete(stickyDir);
    }

    private static void delete(File folder) {
        for (File file : folder.listFiles(File::isFile)) {
            file.delete();
        }
    }
}
