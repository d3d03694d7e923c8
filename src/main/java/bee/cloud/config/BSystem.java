/*
 * Reads application settings through a Bootstrap bean looked up once at class load via Holder. If
 * no Bootstrap is found then, every getter sees null. The typed getters parse the text with
 * Tool.Format, and the named helpers read common Spring and server properties.
 */
package bee.cloud.config;

import bee.cloud.core.db.Holder;
import bee.tool.Tool;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BSystem {
    /**
     * Evaluated once during class initialization. If Holder has no context at that moment, bt
     * stays null for the life of the class.
     */
    private static Bootstrap bt = (Holder.self() != null) ? Holder.self().getBean(Bootstrap.class) : null;

    public static String get(String key) {
        return bt != null ? bt.get(key) : null;
    }

    public static String get(String key, String defval) {
        String value = bt != null ? bt.get(key) : null;
        // The default replaces only null; an empty string is returned as is.
        return value != null ? value : defval;
    }

    public static boolean getBoolean(String key) {
        return Tool.Format.strToBoolean(get(key));
    }

    public static double getDouble(String key) {
        return Tool.Format.strToDouble(get(key));
    }

    public static int getInt(String key) {
        return Tool.Format.strToInt(get(key));
    }

    public static long getLong(String key) {
        return Tool.Format.strToLong(get(key));
    }

    public static List<String> getList(String key) {
        List<String> array = new ArrayList<>();
        for (String element : Tool.Format.strToStrArr(get(key))) {
            array.add(element);
        }
        return array;
    }

    public static Set<String> getSet(String key) {
        return Tool.Format.strToSet(get(key));
    }

    public static String getApplicationName() {
        return BSystem.get("spring.application.name");
    }

    public static String getActive() {
        // Falls back to "dev" when no active profile is set.
        return BSystem.get("spring.profiles.active", "dev");
    }

    public static int getPort() {
        return BSystem.getInt("server.port");
    }

    public static String getContextPath() {
        return BSystem.get("server.servlet.context-path");
    }

}
