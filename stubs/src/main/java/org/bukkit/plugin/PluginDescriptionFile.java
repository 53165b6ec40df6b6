// Stand-in for the Paper API (not the real server): what plugin.yml declares. Reads the plain
// "key: value" lines and the nested commands block; other blocks are skipped.
package org.bukkit.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> commands = new LinkedHashMap<>();
    private int commandIndent;

    public PluginDescriptionFile(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String section = null;
        String command = null;
        for (String raw; (raw = reader.readLine()) != null; ) {
            String line = raw.replaceAll("\\s+#.*$", "");
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            int indent = line.length() - line.stripLeading().length();
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim();
            String value = unquote(line.substring(colon + 1).trim());
            if (indent == 0) {
                section = value.isEmpty() ? key : null;
                if (section == null) values.put(key, value);
            } else if ("commands".equals(section)) {
                if (value.isEmpty() && (command == null || indent <= commandIndent)) {
                    command = key;
                    commandIndent = indent;
                    commands.put(command, new LinkedHashMap<>());
                } else if (command != null) {
                    commands.get(command).put(key, value);
                }
            }
        }
        // Missing name or main fails here with IOException, while Bukkit throws
        // InvalidDescriptionException.
        if (getName() == null || getMain() == null) throw new IOException("plugin.yml needs name and main");
    }

    private static String unquote(String v) {
        if (v.length() >= 2 && (v.startsWith("'") && v.endsWith("'") || v.startsWith("\"") && v.endsWith("\""))) {
            return v.substring(1, v.length() - 1);
        }
        return v;
    }

    public String getName() { return values.get("name"); }
    public String getMain() { return values.get("main"); }
    /**
     * A missing version gives an empty string here, while Bukkit rejects a plugin.yml with no
     * version.
     */
    public String getVersion() { return values.getOrDefault("version", ""); }

    /** Command name to its settings (usage, permission, description). */
    public Map<String, Map<String, String>> getCommands() {
        return commands;
    }
}
