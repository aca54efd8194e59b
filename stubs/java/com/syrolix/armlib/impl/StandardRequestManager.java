// Stand-in for the outside com.syrolix.armlib library: the request manager that app.conf creates,
// over an in-memory queue and a cache folder on disk.
package com.syrolix.armlib.impl;

import com.syrolix.armlib.CacheManager;
import com.syrolix.armlib.RequestManager;

import java.io.File;

public class StandardRequestManager extends RequestManager {
    public void setCacheDir(String cacheDir) {
        cacheManager = new CacheManager(new File(cacheDir));
    }
}
