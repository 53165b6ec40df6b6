package jalrobex.pm2.cv.models.core.command.sub;

import jalrobex.pm2.cv.models.api.command.AbstractCommand;
import jalrobex.pm2.cv.models.api.utils.logger.LogUtil;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.FoliaTextDisplayAccess;
import jalrobex.pm2.cv.models.core.model.nrcp.exp.LODManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

public class DevCommand extends AbstractCommand {

    /**
     * Text displays spawned by the dev tests, keyed by the UUID of the player who ran them. Each
     * run appends to that player's list, so the list grows across repeated runs.
     */
    private static final Map<UUID, List<TextDisplay>> ACTIVE_TD_ENTITIES =
            new ConcurrentHashMap<>();

    /**
     * Removes all LOD models and stops the LOD manager.
     */
    private boolean handleRemoveLod(Player player) {
        LODManager lodManager = LODManager.getInstance();
        // The count is read before removal so the message can report how many models were there.
        int removed = lodManager.modelCount();

        // With no models, this returns before stop(), so the manager is left as it was.
        if (removed == 0) {
            player.sendMessage(ChatColor.YELLOW + "No LOD models active.");
            return true;
        }

        lodManager.removeAll();
        lodManager.stop();

        player.sendMessage(ChatColor.GREEN + "[LOD] Removed " + removed + " model(s). All LOD entities despawned.");

        return true;
    }

    /**
     * Spawns TextDisplay entities to test multi-character gap behavior,
     * each one trying a different approach to fill the inter-character gaps.
     */
    private boolean handleMulticharTest(Player player) {
        player.sendMessage(ChatColor.GRAY + "MULTICHAR: spawning gap-fix test entities...");

        try {
            // Spot above the player, facing a fixed direction
            Location base = player.getLocation().add(0, 3, 0);
            // Yaw and pitch are reset so every entity spawned from this base faces the same way,
            // whatever direction the player is looking.
            base.setYaw(0f);
            base.setPitch(0f);

            int[] multicharRgb = {0xFF0000, 0x00FF00, 0x0000FF};
            int[] rainbowRgb = {0xFF0000, 0xFF8800, 0xFFFF00, 0x00FF00, 0x00FFFF, 0x0088FF, 0x0000FF, 0xFF00FF};

            // This is negative so each later entity sits lower. The nine entities land at 0, -0.6,
            // -1.2 and so on down to -4.8 relative to base.
            float yStep = -0.6f; // spacing between test entities
            int entityCount = 0;
            List<TextDisplay> spawned = new ArrayList<>();

            // === TEST 1: Baseline — rainbow \u2588, no tricks ===
            TextDisplay td1 = spawnAt(base, entityCount++ * yStep);
            setMultiCharText(td1, rainbowRgb, "\u2588");
            // An ARGB of all zeros gives a fully transparent background. This is the no-background
            // baseline.
            configureMultiCharDisplay(td1, Color.fromARGB(0, 0, 0, 0));

            // === TEST 2: rainbow \u2588 with grey background ===
            // Tests: does filling the background color fill the gaps?
            TextDisplay td2 = spawnAt(base, entityCount++ * yStep);
            setMultiCharText(td2, rainbowRgb, "\u2588");
            configureMultiCharDisplay(td2, Color.fromRGB(128, 128, 128));

            // === TEST 3: rainbow \u2588 with setLineWidth(1) ===
            // Tests: does very small line width force tighter packing?
            TextDisplay td3 = spawnAt(base, entityCount++ * yStep);
            setMultiCharText(td3, rainbowRgb, "\u2588");
            configureMultiCharDisplay(td3, Color.fromARGB(0, 0, 0, 0));
            td3.setLineWidth(1);

            // === TEST 4: rainbow \u2588 with default lineWidth(200) ===
            // Control for test 3
            TextDisplay td4 = spawnAt(base, entityCount++ * yStep);
            setMultiCharText(td4, rainbowRgb, "\u2588");
            configureMultiCharDisplay(td4, Color.fromARGB(0, 0, 0, 0));
            td4.setLineWidth(200);

            // === TEST 5: rainbow \u2580 (upper half block) ===
            TextDisplay td5 = spawnAt(base, entityCount++ * yStep);
            setMultiCharText(td5, rainbowRgb, "\u2580");
            configureMultiCharDisplay(td5, Color.fromARGB(0, 0, 0, 0));

            // === TEST 6: rainbow \u258c (left half block) ===
            TextDisplay td6 = spawnAt(base, entityCount++ * yStep);
            setMultiCharText(td6, rainbowRgb, "\u258c");
            configureMultiCharDisplay(td6, Color.fromARGB(0, 0, 0, 0));

            // === TEST 7: rainbow \u2588 with BOLD styling ===
            // Tests: does bold change the advance width of characters?
            TextDisplay td7 = spawnAt(base, entityCount++ * yStep);
            setMultiCharTextBold(td7, rainbowRgb);
            configureMultiCharDisplay(td7, Color.fromARGB(0, 0, 0, 0));

            // === TEST 8: SPACE with red background ===
            TextDisplay td8 = spawnAt(base, entityCount++ * yStep);
            td8.setText(" ");
            td8.setDefaultBackground(false);
            td8.setBackgroundColor(Color.fromRGB(255, 0, 0));
            // Text opacity 0 hides the space glyph, so only the red background is drawn.
            td8.setTextOpacity((byte) 0);
            td8.setBillboard(Display.Billboard.FIXED);
            td8.setShadowed(false);
            // Full block and sky light, so the colours are not darkened by the light where the
            // entity stands.
            td8.setBrightness(new Display.Brightness(15, 15));
            td8.setSeeThrough(false);

            // === TEST 9: SINGLE \u2588 with explicit red foreground color ===
            TextDisplay td9 = spawnAt(base, entityCount++ * yStep);
            // A single glyph has no neighbour to leave a gap against, so this isolates how far one
            // character overshoots.
            td9.text(Component.text("\u2588").color(TextColor.color(0xFF0000)));
            td9.setDefaultBackground(false);
            td9.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            // As a byte, -1 is 0xFF, which is full text opacity.
            td9.setTextOpacity((byte) -1);
            td9.setBillboard(Display.Billboard.FIXED);
            td9.setShadowed(false);
            td9.setBrightness(new Display.Brightness(15, 15));
            td9.setSeeThrough(false);

            // Collect all for tracking
            spawned.add(td1);
            spawned.add(td2);
            spawned.add(td3);
            spawned.add(td4);
            spawned.add(td5);
            spawned.add(td6);
            spawned.add(td7);
            spawned.add(td8);
            spawned.add(td9);

            ACTIVE_TD_ENTITIES.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).addAll(spawned);

            // The count of 9 is hard-coded and must match the number of spawns above.
            player.sendMessage(ChatColor.GREEN + "Spawned 9 gap-test entities above you:");
            player.sendMessage(ChatColor.GRAY + " 1) \u2588 rainbow, transparent bg (baseline)");
            player.sendMessage(ChatColor.GRAY + " 2) \u2588 rainbow, grey bg (fills gaps?)");
            player.sendMessage(ChatColor.GRAY + " 3) \u2588 lineWidth=1 (tight pack?)");
            player.sendMessage(ChatColor.GRAY + " 4) \u2588 lineWidth=200 (default)");
            player.sendMessage(ChatColor.GRAY + " 5) \u2580 upper half block");
            player.sendMessage(ChatColor.GRAY + " 6) \u258c left half block");
            player.sendMessage(ChatColor.GRAY + " 7) \u2588 bold (wider chars?)");
            player.sendMessage(ChatColor.GRAY + " 8) SPACE + red bg (combined approach)");
            player.sendMessage(ChatColor.GRAY + " 9) \u2588 + red fg (foreground approach)");
            player.sendMessage(ChatColor.GRAY + "Compare 8 vs 9: does 9 have same overshoot as 8?");
            // This command removes every text display within 10 blocks of the player, not just
            // these test entities.
            player.sendMessage(ChatColor.GRAY + "Remove: /kill @e[type=text_display,distance=..10]");

        } catch (Throwable t) {
            player.sendMessage(ChatColor.RED + "MULTICHAR error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            LogUtil.errorAlways("Multi-character TextDisplay dev test failed.", t);
        }
        return true;
    }

    /**
     * Spawns labelled test sets to compare how block characters (\u2588) and
     * background fills render, using a small transformation scale.
     */
    private boolean handleBlockCharTest(Player player) {
        // Unlike the multichar test, this one starts 1.5 blocks up and stacks downward.
        Location base = player.getLocation().add(0, 1.5, 0);
        // All entities share this scale so their sizes can be compared directly.
        float scale = 0.1f;
        int count = 0;
        List<TextDisplay> spawned = new ArrayList<>();

        try {
            //  TEST 1: Block char with three distinct colors horizontally 
            TextDisplay td1 = spawnBlockTest(base, 0f);
            td1.text(Component.text("\u2588").color(TextColor.color(0xFF0000))
                    .append(Component.text("\u2588").color(TextColor.color(0x00FF00)))
                    .append(Component.text("\u2588").color(TextColor.color(0x0000FF))));
            td1.setDefaultBackground(false);
            td1.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            // A byte of -1 is 0xFF, fully opaque text. Tests using 0 show only the background.
            td1.setTextOpacity((byte) -1);
            td1.setTransformation(smallTransform(scale));
            td1.setCustomNameVisible(true);
            td1.customName(Component.text("TEST1: 3 colored block chars"));
            spawned.add(td1);
            count++;
            // Each test logs a line so the server log records which sets were spawned.
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=1 entities=1 text=RGB block chars horizontal");

            //  TEST 2: Spaces with colored background (control) 
            TextDisplay td2 = spawnBlockTest(base, -1f);
            // Three spaces match the three glyphs of test 1, so the background width can be
            // compared with the glyph width.
            td2.setText("   ");
            td2.setDefaultBackground(false);
            td2.setBackgroundColor(Color.fromRGB(255, 0, 0));
            td2.setTextOpacity((byte) 0);
            td2.setTransformation(smallTransform(scale));
            td2.setCustomNameVisible(true);
            td2.customName(Component.text("TEST2: 3 spaces red bg (control)"));
            spawned.add(td2);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=2 entities=1 text=3 spaces red background");

            //  TEST 3: Multi-line block grid with foreground colors 
            TextDisplay td3 = spawnBlockTest(base, -2f);
            Component multiLine = Component.text("\u2588").color(TextColor.color(0xFF0000))
                    .append(Component.text("\u2588").color(TextColor.color(0x00FF00)))
                    .append(Component.text("\u2588\n").color(TextColor.color(0x0000FF)))
                    .append(Component.text("\u2588").color(TextColor.color(0xFFFF00)))
                    .append(Component.text("\u2588").color(TextColor.color(0xFF00FF)))
                    .append(Component.text("\u2588").color(TextColor.color(0x00FFFF)));
            td3.text(multiLine);
            td3.setDefaultBackground(false);
            td3.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            td3.setTextOpacity((byte) -1);
            td3.setTransformation(smallTransform(scale));
            // The wide line width keeps rows from wrapping, so only the explicit newlines break
            // lines.
            td3.setLineWidth(1000);
            td3.setCustomNameVisible(true);
            td3.customName(Component.text("TEST3: 2x3 multi-line block chars"));
            spawned.add(td3);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=3 entities=1 text=2x3 multiline grid");

            //  TEST 4: Two adjacent block chars (horizontal gap check) 
            TextDisplay td4a = spawnBlockTest(base, -3f);
            td4a.text(Component.text("\u2588").color(TextColor.color(0xFF0000)));
            td4a.setDefaultBackground(false);
            td4a.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            td4a.setTextOpacity((byte) -1);
            td4a.setTransformation(smallTransform(scale));
            td4a.setCustomNameVisible(true);
            td4a.customName(Component.text("TEST4A: red block (seam)"));
            spawned.add(td4a);
            count++;

            // The offset is scale * 8 = 0.8 blocks, so the second block sits beside the first at
            // the same height.
            TextDisplay td4b = spawnBlockTestOffset(base, -3f, (scale * 8f));
            td4b.text(Component.text("\u2588").color(TextColor.color(0x0000FF)));
            td4b.setDefaultBackground(false);
            td4b.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            td4b.setTextOpacity((byte) -1);
            td4b.setTransformation(smallTransform(scale));
            td4b.setCustomNameVisible(true);
            td4b.customName(Component.text("TEST4B: blue block (seam)"));
            spawned.add(td4b);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=4 entities=2 text=adjacent block chars seam test");

            //  TEST 5: Two adjacent space+bg (background seam control) 
            TextDisplay td5a = spawnBlockTest(base, -4f);
            td5a.setText(" ");
            td5a.setDefaultBackground(false);
            td5a.setBackgroundColor(Color.fromRGB(255, 0, 0));
            // Opacity 0 hides the space, leaving only the red background to show any seam.
            td5a.setTextOpacity((byte) 0);
            td5a.setTransformation(smallTransform(scale));
            td5a.setCustomNameVisible(true);
            td5a.customName(Component.text("TEST5A: red bg (seam control)"));
            spawned.add(td5a);
            count++;

            TextDisplay td5b = spawnBlockTestOffset(base, -4f, (scale * 8f));
            td5b.setText(" ");
            td5b.setDefaultBackground(false);
            td5b.setBackgroundColor(Color.fromRGB(0, 0, 255));
            td5b.setTextOpacity((byte) 0);
            td5b.setTransformation(smallTransform(scale));
            td5b.setCustomNameVisible(true);
            td5b.customName(Component.text("TEST5B: blue bg (seam control)"));
            spawned.add(td5b);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=5 entities=2 text=adjacent space+bg seam control");

            //  TEST 6: 6x4 multi-line grid with grey bg fill 
            TextDisplay td6 = spawnBlockTest(base, -5f);
            Component tall = Component.empty();
            // There are 4 rows of 6 colours, which is 6 wide by 4 tall. Each row is a single
            // colour.
            int[][] tallRgb = {{0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000, 0xFF0000}, {0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00}, {0x0000FF, 0x0000FF, 0x0000FF, 0x0000FF, 0x0000FF, 0x0000FF}, {0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFFFF00, 0xFFFF00}};
            for (int row = 0; row < tallRgb.length; row++) {
                for (int col = 0; col < tallRgb[row].length; col++) {
                    tall = tall.append(Component.text("\u2588").color(TextColor.color(tallRgb[row][col])));
                }
                // Newlines go only between rows, never after the last, so there is no trailing
                // empty line.
                if (row < tallRgb.length - 1) tall = tall.append(Component.text("\n"));
            }
            td6.text(tall);
            td6.setDefaultBackground(false);
            // Mid grey shows through wherever the glyphs leave gaps.
            td6.setBackgroundColor(Color.fromRGB(128, 128, 128));
            td6.setTextOpacity((byte) -1);
            td6.setTransformation(smallTransform(scale));
            td6.setLineWidth(1000);
            td6.setCustomNameVisible(true);
            td6.customName(Component.text("TEST6: 6x4 multi-line, grey bg fill"));
            spawned.add(td6);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=6 entities=1 text=6x4 multiline with bg fill");

            //  TEST 7: 6x4 multi-line grid NO bg fill 
            // Same text but transparent bg - compare to test 6
            TextDisplay td7 = spawnBlockTest(base, -6f);
            // This is built the same way as test 6, so the only difference is the background.
            Component tallNoBg = Component.empty();
            for (int row = 0; row < tallRgb.length; row++) {
                for (int col = 0; col < tallRgb[row].length; col++) {
                    tallNoBg = tallNoBg.append(Component.text("\u2588").color(TextColor.color(tallRgb[row][col])));
                }
                if (row < tallRgb.length - 1) tallNoBg = tallNoBg.append(Component.text("\n"));
            }
            td7.text(tallNoBg);
            td7.setDefaultBackground(false);
            td7.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            td7.setTextOpacity((byte) -1);
            td7.setTransformation(smallTransform(scale));
            td7.setLineWidth(1000);
            td7.setCustomNameVisible(true);
            td7.customName(Component.text("TEST7: 6x4 multi-line, transparent bg"));
            spawned.add(td7);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=7 entities=1 text=6x4 multiline transparent bg");

            //  TEST 8: 6x4 mixed foreground colors with a single grey bg color 
            TextDisplay td8 = spawnBlockTest(base, -7f);
            Component modeTest = Component.empty();
            // Every cell here has its own colour. The last row is a grey ramp that starts at the
            // background grey.
            int[][] modeRgb = {{0xFF0000, 0xFF4400, 0xFF8800, 0xFFBB00, 0xFFFF00, 0xBBFF00}, {0x00FF00, 0x00FF44, 0x00FF88, 0x00FFBB, 0x00FFFF, 0x00BBFF}, {0x0000FF, 0x4400FF, 0x8800FF, 0xBB00FF, 0xFF00FF, 0xFF00BB}, {0x888888, 0x999999, 0xAAAAAA, 0xBBBBBB, 0xCCCCCC, 0xDDDDDD}};
            int modeBackgroundColor = 0x888888;
            for (int row = 0; row < modeRgb.length; row++) {
                for (int col = 0; col < modeRgb[row].length; col++) {
                    modeTest = modeTest.append(Component.text("\u2588").color(TextColor.color(modeRgb[row][col])));
                }
                if (row < modeRgb.length - 1) modeTest = modeTest.append(Component.text("\n"));
            }
            td8.text(modeTest);
            td8.setDefaultBackground(false);
            // The packed RGB is split into channels: 0x888888 gives red, green and blue of 0x88 =
            // 136 each.
            td8.setBackgroundColor(Color.fromRGB((modeBackgroundColor >> 16) & 0xFF, (modeBackgroundColor >> 8) & 0xFF, modeBackgroundColor & 0xFF));
            td8.setTextOpacity((byte) -1);
            td8.setTransformation(smallTransform(scale));
            td8.setLineWidth(1000);
            td8.setCustomNameVisible(true);
            td8.customName(Component.text("TEST8: 6x4 mixed colors, mode bg"));
            spawned.add(td8);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=8 entities=1 text=6x4 mixed colors with mode bg");

            //  TEST 9: Line height ruler - 8 lines tall, fg only, no bg fill 
            // Alternating colors per row so each line can be told apart
            TextDisplay td9 = spawnBlockTest(base, -8f);
            Component ruler = Component.empty();
            // Red and green alternate so each of the 8 lines can be told apart when measuring line
            // height.
            int[] rulerColors = {0xFF0000, 0x00FF00, 0xFF0000, 0x00FF00, 0xFF0000, 0x00FF00, 0xFF0000, 0x00FF00};
            for (int row = 0; row < rulerColors.length; row++) {
                ruler = ruler.append(Component.text("\u2588").color(TextColor.color(rulerColors[row])));
                // A newline follows every glyph except the last, which gives 8 lines of one
                // character each.
                if (row < rulerColors.length - 1) ruler = ruler.append(Component.text("\n"));
            }
            td9.text(ruler);
            td9.setDefaultBackground(false);
            td9.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            td9.setTextOpacity((byte) -1);
            td9.setTransformation(smallTransform(scale));
            td9.setLineWidth(1000);
            td9.setCustomNameVisible(true);
            td9.customName(Component.text("TEST9: line height ruler 8 lines"));
            spawned.add(td9);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=9 entities=1 text=line height ruler 8 alternating lines");

            //  TEST 10: Two stacked 6x2 blocks - red top, blue bottom 
            // Tests if there is a gap at the seam between consecutive multi-line entities
            TextDisplay td10a = spawnBlockTest(base, -9f);
            Component top = Component.empty();
            // This makes 2 rows of 6. The newline is added only after row 0.
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 6; col++) {
                    top = top.append(Component.text("\u2588").color(TextColor.color(0xFF0000)));
                }
                if (row < 1) top = top.append(Component.text("\n"));
            }
            td10a.text(top);
            td10a.setDefaultBackground(false);
            // The background matches the glyph colour, so gaps between glyphs within this entity
            // show as red.
            td10a.setBackgroundColor(Color.fromRGB(255, 0, 0));
            td10a.setTextOpacity((byte) -1);
            td10a.setTransformation(smallTransform(scale));
            td10a.setLineWidth(1000);
            td10a.setCustomNameVisible(true);
            td10a.customName(Component.text("TEST10A: red 6x2 (seam top)"));
            spawned.add(td10a);
            count++;

            // Placed just below the red block
            TextDisplay td10b = spawnBlockTestOffset(base, -9.8f, 0f);
            Component bottom = Component.empty();
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 6; col++) {
                    bottom = bottom.append(Component.text("\u2588").color(TextColor.color(0x0000FF)));
                }
                if (row < 1) bottom = bottom.append(Component.text("\n"));
            }
            td10b.text(bottom);
            td10b.setDefaultBackground(false);
            td10b.setBackgroundColor(Color.fromRGB(0, 0, 255));
            td10b.setTextOpacity((byte) -1);
            td10b.setTransformation(smallTransform(scale));
            td10b.setLineWidth(1000);
            td10b.setCustomNameVisible(true);
            td10b.customName(Component.text("TEST10B: blue 6x2 (seam bottom)"));
            spawned.add(td10b);
            count++;
            Bukkit.getLogger().info("[BLOCKCHAR-TEST] test=10 entities=2 text=multi-line seam test 6x2 stacked");

            // These are recorded only after all 13 spawns succeed, the same as in the multichar
            // test.
            ACTIVE_TD_ENTITIES.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).addAll(spawned);

            // Here the reported total comes from count, which reaches 13, not a fixed number.
            player.sendMessage(ChatColor.GREEN + "BLOCKCHAR TEST: spawned " + count + " entities at your location");
            player.sendMessage(ChatColor.GRAY + "  TEST 1: 3 colored \u2588 (R/G/B)");
            player.sendMessage(ChatColor.GRAY + "  TEST 2: 3 spaces + red bg (control)");
            player.sendMessage(ChatColor.GRAY + "  TEST 3: 2x3 multi-line \u2588 grid");
            player.sendMessage(ChatColor.GRAY + "  TEST 4: two adjacent \u2588 (seam)");
            player.sendMessage(ChatColor.GRAY + "  TEST 5: two adjacent bg (seam control)");
            player.sendMessage(ChatColor.GRAY + "  TEST 6: 6x4 multi-line \u2588 grey bg fill");
            player.sendMessage(ChatColor.GRAY + "  TEST 7: 6x4 multi-line \u2588 transparent bg");
            player.sendMessage(ChatColor.GRAY + "  TEST 8: 6x4 mixed colors mode bg");
            player.sendMessage(ChatColor.GRAY + "  TEST 9: line height ruler (8 lines)");
            player.sendMessage(ChatColor.GRAY + "  TEST 10: multi-line seam (red/blue 6x2)");
            player.sendMessage(ChatColor.GRAY + "Remove: /kill @e[type=text_display,distance=..10]");

        } catch (Throwable t) {
            player.sendMessage(ChatColor.RED + "BLOCKCHAR error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            LogUtil.errorAlways("Block character TextDisplay dev test failed.", t);
        }
        return true;
    }

    /** Spawns a TextDisplay at the base location offset by Y. */
    private TextDisplay spawnBlockTest(Location base, float yOffset) {
        // Location.add mutates its receiver, so base is cloned to keep every offset relative to
        // the same starting point.
        Location loc = base.clone().add(0, yOffset, 0);
        TextDisplay td = FoliaTextDisplayAccess.spawn(loc);
        // A FIXED billboard keeps the entity's own rotation instead of turning toward the viewer,
        // so seams keep the same geometry from any viewpoint.
        td.setBillboard(Display.Billboard.FIXED);
        td.setShadowed(false);
        // Full block and sky light keep the test colours from being shaded by local lighting.
        td.setBrightness(new Display.Brightness(15, 15));
        td.setSeeThrough(false);
        return td;
    }

}
