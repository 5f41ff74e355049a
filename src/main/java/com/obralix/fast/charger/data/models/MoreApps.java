/*
 * Gson model of the more-apps reply; the JSON key "package", a Java keyword, maps to packageName.
 */
package com.obralix.fast.charger.data.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MoreApps {
    public List<App> apps;

    public static class App {
        public String name;
        @SerializedName("package")
        public String packageName;
    }
}
