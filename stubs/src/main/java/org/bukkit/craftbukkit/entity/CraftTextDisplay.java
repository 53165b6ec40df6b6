// Stand-in for the Paper server (not the real one): a text display that keeps its settings.
package org.bukkit.craftbukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.TextDisplay;

public class CraftTextDisplay extends CraftDisplay implements TextDisplay {
    private String legacyText;
    private Component text = Component.empty();
    private int lineWidth = 200;
    private Color backgroundColor;
    private byte textOpacity = -1;
    private boolean shadowed;
    private boolean seeThrough;
    private boolean defaultBackground;

    public CraftTextDisplay(CraftServer server, Location location) {
        super(server, location);
    }

    @Override public String getText() { return legacyText; }

    @Override
    public void setText(String text) {
        this.legacyText = text;
        this.text = text == null ? Component.empty() : Component.text(text);
    }

    @Override public Component text() { return text; }

    @Override
    public void text(Component text) {
        this.text = text == null ? Component.empty() : text;
        // This stub then gives null from getText, whereas Paper's getText turns the current
        // component into legacy text.
        this.legacyText = null;
    }

    @Override public int getLineWidth() { return lineWidth; }
    @Override public void setLineWidth(int width) { this.lineWidth = width; }
    @Override public Color getBackgroundColor() { return backgroundColor; }
    @Override public void setBackgroundColor(Color color) { this.backgroundColor = color; }
    @Override public byte getTextOpacity() { return textOpacity; }
    @Override public void setTextOpacity(byte opacity) { this.textOpacity = opacity; }
    @Override public boolean isShadowed() { return shadowed; }
    @Override public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
    @Override public boolean isSeeThrough() { return seeThrough; }
    @Override public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
    @Override public boolean isDefaultBackground() { return defaultBackground; }
    @Override public void setDefaultBackground(boolean defaultBackground) { this.defaultBackground = defaultBackground; }
}
