/*
 * Reads a Blockbench .bbmodel JSON document with Gson into plain objects: load opens the file, and
 * parse walks the root, building elements, the group tree, textures and animations in that order.
 * Groups take their settings from the separate groups array when it has an entry for them, so both
 * file layouts load. Small static helpers read each key leniently, giving null or an empty array
 * when a key is absent or has the wrong shape. Malformed uuids, entries that are not objects and
 * non-numeric values still throw.
 */
package jalrobex.pm2.cv.models.api.model.rpc.generator.parser.blockbench;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A parsed Blockbench .bbmodel. Every collection is empty rather than null, and keeps the file's
 * order. Positions, sizes and pivots are in Blockbench pixels (16 to a block).
 */
public final class BlockbenchModel {

    /**
     * Stays null when the file has no resolution object.
     */
    private Resolution resolution;
    /**
     * Keyed by the element's uuid; a repeated uuid keeps the later element in the earlier slot.
     */
    private final Map<UUID, Element> elements = new LinkedHashMap<>();
    private final Map<UUID, Group> outliner = new LinkedHashMap<>();
    /**
     * Keyed by position in the textures array, starting at 0, which is how faces refer to
     * textures.
     */
    private final Map<Integer, Texture> textures = new LinkedHashMap<>();
    private final Map<String, Animation> animations = new LinkedHashMap<>();

    public static BlockbenchModel load(Path file) throws IOException {
        // Read as UTF-8; try-with-resources closes the file even when parsing throws.
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return parse(reader);
        }
    }

    public static BlockbenchModel parse(Reader reader) {
        // A root that is not a JSON object throws, since getAsJsonObject demands one.
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        BlockbenchModel model = new BlockbenchModel();
        JsonObject res = object(root, "resolution");
        if (res != null) {
            // Either side may be null when its key is missing.
            model.resolution = new Resolution(integer(res, "width"), integer(res, "height"));
        }
        for (JsonElement e : array(root, "elements")) {
            JsonObject o = e.getAsJsonObject();
            String type = string(o, "type");
            // No type, or cube, gives a Cube with geometry and faces; any other type keeps only
            // its uuid.
            Element element = type == null || type.equals("cube") ? new Cube(o) : new Element(o);
            model.elements.put(element.uuid, element);
        }
        // Newer files keep each group's settings in "groups" and only the tree in "outliner".
        Map<String, JsonObject> groupDefs = new HashMap<>();
        for (JsonElement e : array(root, "groups")) {
            // Keyed by uuid string so each outliner node can find its settings; a uuid listed
            // twice keeps the last entry.
            groupDefs.put(string(e.getAsJsonObject(), "uuid"), e.getAsJsonObject());
        }
        for (JsonElement e : array(root, "outliner")) {
            // A bare uuid at the top is a cube outside every group.
            if (e.isJsonObject()) {
                // Top-level groups get a null parent and build their own subtree recursively.
                Group group = new Group(e.getAsJsonObject(), null, groupDefs);
                model.outliner.put(group.uuid, group);
            }
        }
        int index = 0;
        for (JsonElement e : array(root, "textures")) {
            JsonObject o = e.getAsJsonObject();
            // The third texture becomes index 2; its name or source may be null.
            model.textures.put(index++, new Texture(string(o, "name"), string(o, "source")));
        }
        for (JsonElement e : array(root, "animations")) {
            Animation animation = new Animation(e.getAsJsonObject());
            // A repeated animation name keeps the later animation.
            model.animations.put(animation.name, animation);
        }
        return model;
    }

    public Resolution getResolution() {
        return resolution;
    }

    /** Every element by uuid, cubes and others, in file order. */
    public Map<UUID, Element> getElements() {
        return elements;
    }

    /** The top-level groups, in outliner order; nested groups hang below them. */
    public Map<UUID, Group> getOutliner() {
        return outliner;
    }

    /** Textures by their index, which faces name. */
    public Map<Integer, Texture> getTextures() {
        return textures;
    }

    /** Animations by name. */
    public Map<String, Animation> getAnimations() {
        return animations;
    }

    public static final class Resolution {
        /**
         * Boxed, so a missing size stays null.
         */
        private final Integer width;
        private final Integer height;

        Resolution(Integer width, Integer height) {
            this.width = width;
            this.height = height;
        }

        public Integer getWidth() {
            return width;
        }

        public Integer getHeight() {
            return height;
        }
    }

    public static final class Texture {
        private final String name;
        private final String source;

        Texture(String name, String source) {
            this.name = name;
            this.source = source;
        }

        public String getName() {
            return name;
        }

        /** A data URL, data:image/png;base64,... */
        public String getSource() {
            return source;
        }
    }

    /** Any outliner element; only cubes are drawn. */
    public static class Element {
        private final UUID uuid;

        Element(JsonObject o) {
            // Without a uuid key a random one is made, so such an element gets a different uuid on
            // every load.
            this.uuid = uuid(o, "uuid");
        }

        public UUID getUuid() {
            return uuid;
        }
    }

    public static final class Cube extends Element {
        private final Float[] from;
        private final Float[] to;
        private final Float[] origin;
        private final Float[] rotation;
        private final Map<String, Face> faces = new LinkedHashMap<>();

        Cube(JsonObject o) {
            super(o);
            // Each array is null when its key is missing and otherwise holds as many values as the
            // file gives.
            from = floats(o, "from");
            to = floats(o, "to");
            origin = floats(o, "origin");
            rotation = floats(o, "rotation");
            // Faces keep the file's order; each face value must be a JSON object.
            JsonObject f = object(o, "faces");
            if (f != null) {
                for (Map.Entry<String, JsonElement> e : f.entrySet()) {
                    faces.put(e.getKey(), new Face(e.getValue().getAsJsonObject()));
                }
            }
        }

        public Float[] getFrom() {
            return from;
        }

        public Float[] getTo() {
            return to;
        }

        public Float[] getOrigin() {
            return origin;
        }

        /** Degrees about x, y and z, or null. */
        public Float[] getRotation() {
            return rotation;
        }

        /** Faces by name: north, south, west, east, up, down. */
        public Map<String, Face> getFaces() {
            return faces;
        }
    }

    public static final class Face {
        private final Float[] uv;
        private final Integer texture;
        private final Integer rotation;

        Face(JsonObject o) {
            uv = floats(o, "uv");
            JsonElement t = o.get("texture");
            // A face names its texture by index; some exporters write "#0".
            if (t == null || t.isJsonNull()) {
                texture = null;
            } else if (t.getAsJsonPrimitive().isNumber()) {
                // A number is used directly. A string has every # removed and is then parsed, so
                // "#1" gives 1, and one that cannot be parsed leaves the face without a texture.
                texture = t.getAsInt();
            } else {
                Integer parsed;
                try {
                    parsed = Integer.parseInt(t.getAsString().replace("#", ""));
                } catch (NumberFormatException e) {
                    parsed = null;
                }
                texture = parsed;
            }
            rotation = integer(o, "rotation");
        }

        /** [u0, v0, u1, v1] in resolution pixels; u1 < u0 or v1 < v0 mirrors. */
        public Float[] getUv() {
            return uv;
        }

        public Integer getTexture() {
            return texture;
        }

        /** UV rotation in degrees, or null. */
        public Integer getRotation() {
            return rotation;
        }

        /** True when the face shows nothing: no UV box, or one with no area. */
        public boolean isEmpty() {
            // Area is tested by exact equality: uv [0, 0, 0, 16] has u0 equal to u1 and is empty,
            // while [0, 0, 16, 16] is drawn.
            return uv == null || uv.length < 4 || uv[0].equals(uv[2]) || uv[1].equals(uv[3]);
        }
    }

    /** An outliner group, which is a bone. */
    public static final class Group {
        private final UUID uuid;
        private final String name;
        private final Float[] origin;
        private final Float[] rotation;
        private final UUID parentGroup;
        private final Map<UUID, Group> childGroup = new LinkedHashMap<>();
        private final List<UUID> element = new ArrayList<>();

        Group(JsonObject o, UUID parent, Map<String, JsonObject> defs) {
            // Settings come from the groups entry with this uuid, falling back to the outliner
            // node itself when there is none; the uuid and children always come from the node.
            JsonObject def = defs.getOrDefault(string(o, "uuid"), o);
            uuid = uuid(o, "uuid");
            name = string(def, "name");
            origin = floats(def, "origin");
            rotation = floats(def, "rotation");
            parentGroup = parent;
            // Object children are nested groups, built recursively with this uuid as their parent;
            // string children are element uuids, and a malformed one throws from UUID.fromString.
            for (JsonElement c : array(o, "children")) {
                if (c.isJsonObject()) {
                    Group child = new Group(c.getAsJsonObject(), uuid, defs);
                    childGroup.put(child.uuid, child);
                } else {
                    element.add(UUID.fromString(c.getAsString()));
                }
            }
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public Float[] getOrigin() {
            return origin;
        }

        public Float[] getRotation() {
            return rotation;
        }

        /** The enclosing group's uuid, or null at the top. */
        public UUID getParentGroup() {
            return parentGroup;
        }

        public Map<UUID, Group> getChildGroup() {
            return childGroup;
        }

        /** The uuids of the cubes directly in this group. */
        public List<UUID> getElement() {
            return element;
        }
    }

    public static final class Animation {
        private final String name;
        private final String loop;
        private final Float length;
        private final Map<String, Animator> animators = new LinkedHashMap<>();

        Animation(JsonObject o) {
            name = string(o, "name");
            loop = string(o, "loop");
            // Null when absent; a present value must be numeric.
            length = o.has("length") ? o.get("length").getAsFloat() : null;
            JsonObject a = object(o, "animators");
            if (a != null) {
                for (Map.Entry<String, JsonElement> e : a.entrySet()) {
                    // Each value under animators must be a JSON object, otherwise loading throws.
                    animators.put(e.getKey(), new Animator(e.getValue().getAsJsonObject()));
                }
            }
        }

        public String getName() {
            return name;
        }

        /** once, loop or hold. */
        public String getLoop() {
            return loop;
        }

        /** Seconds. */
        public Float getLength() {
            return length;
        }

        /** By the animated bone's uuid. */
        public Map<String, Animator> getAnimators() {
            return animators;
        }
    }

    public static final class Animator {
        private final String name;
        private final Map<String, Map<Float, Keyframe>> channels = new LinkedHashMap<>();

        Animator(JsonObject o) {
            name = string(o, "name");
            for (JsonElement e : array(o, "keyframes")) {
                JsonObject k = e.getAsJsonObject();
                String channel = string(k, "channel");
                // Keyframes without a channel are dropped, and a missing time counts as 0 seconds.
                if (channel == null) continue;
                float time = k.has("time") ? k.get("time").getAsFloat() : 0f;
                // A TreeMap per channel sorts keyframes by time whatever the file order; two
                // keyframes at the same time in one channel keep only the later.
                channels.computeIfAbsent(channel, c -> new TreeMap<>()).put(time, new Keyframe(k));
            }
        }

        /** The animated bone's name. */
        public String getName() {
            return name;
        }

        /** Keyframes by channel (position, rotation, scale), then by time in seconds. */
        public Map<String, Map<Float, Keyframe>> getChannels() {
            return channels;
        }
    }

    public static final class Keyframe {
        @SuppressWarnings("rawtypes")
        private final List<Map> data_points = new ArrayList<>();
        private final String interpolation;

        Keyframe(JsonObject o) {
            interpolation = string(o, "interpolation");
            for (JsonElement e : array(o, "data_points")) {
                // Each value is kept as the text written in the file, which may be a number or an
                // expression.
                Map<String, String> point = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> v : e.getAsJsonObject().entrySet()) {
                    // Only primitive values are kept, trimmed: {"x": 5, "y": " 2 "} gives x = "5"
                    // and y = "2", and a nested object or array is left out.
                    if (v.getValue().isJsonPrimitive()) point.put(v.getKey(), v.getValue().getAsString().trim());
                }
                data_points.add(point);
            }
        }

        /** Each point maps x, y and z to its value as a String. */
        @SuppressWarnings("rawtypes")
        public List<Map> getData_points() {
            return data_points;
        }

        /** linear, step, catmullrom or bezier. */
        public String getInterpolation() {
            return interpolation;
        }
    }

    private static JsonObject object(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Null when absent or not an object, so callers check before use.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A fresh empty array when absent or not an array, so the for-each loops in the parser
        // need no null check.
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Null when absent, JSON null or not a primitive; numbers and booleans come back as their
        // text.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static Integer integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A numeric value is cut to an int, so 1.5 gives 1; a string that is not a number throws.
        return e != null && e.isJsonPrimitive() ? e.getAsInt() : null;
    }

    private static UUID uuid(JsonObject o, String key) {
        String s = string(o, key);
        // A missing key gives a random uuid rather than null; a malformed string throws.
        return s == null ? UUID.randomUUID() : UUID.fromString(s);
    }

    private static Float[] floats(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonArray()) return null;
        JsonArray a = e.getAsJsonArray();
        Float[] out = new Float[a.size()];
        // Each entry goes through getAsFloat, so the array never holds nulls and a non-numeric
        // entry throws.
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }
}
