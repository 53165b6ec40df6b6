/*
 * Surface kinds a block can report to the movement code, with UNKNOWN kept apart from EMPTY.
 */
package jalrobex.pm2.cv.api.enums;

/**
 * What a block is like to drive or walk on.
 */
public enum EnumSurface {
    EMPTY, SOLID, DUSTY, SNOWY, SLIPPERY, WATER, LAVA, UNKNOWN
}
