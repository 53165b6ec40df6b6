package jalrobex.pm2.cv.models.core.model.rpc.renderer.textdisplay;

/**
 * Which of the TextDisplay renderers draws a model in the pipeline.
 */
public enum RenderStrategy {
    /** Greedy rectangles, or rows of characters where they take fewer displays. */
    HYBRID,
    /** Greedy-merged texel rectangles. */
    GREEDY,
    /** Rows of full-block characters. */
    MULTICHAR,
    /** One multi-line text per face. */
    MULTILINE
}
