// Stand-in for the Paper API (not the real server): a text display.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public interface TextDisplay extends Display {
    /** The legacy text last set through {@link #setText(String)}, or null after {@link #text(Component)}. */
    String getText();
    void setText(String text);
    Component text();
    void text(Component text);
    int getLineWidth();
    void setLineWidth(int width);
    Color getBackgroundColor();
    void setBackgroundColor(Color color);
    byte getTextOpacity();
    void setTextOpacity(byte opacity);
    boolean isShadowed();
    void setShadowed(boolean shadowed);
    boolean isSeeThrough();
    void setSeeThrough(boolean seeThrough);
    boolean isDefaultBackground();
    void setDefaultBackground(boolean defaultBackground);
}
