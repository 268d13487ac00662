// Stand-in for the binggreapi library (no registry serves it): one Gson shared by its callers.
package com.telrivia.binggreapi.utils.file;

import com.google.gson.Gson;

public final class GsonManager {

    private static final Gson DEFAULT_GSON = new Gson();

    private GsonManager() {
    }

    public static Gson getDefaultGson() {
        return DEFAULT_GSON;
    }
}
