/*
 * Inherits all behaviour from GeneralEventWrapper and adds no members.
 */
package implementation.v1_20_R3.service;

import jalrobex.pm2.cv.api.util.wrapper.GeneralEventWrapper;

public class NMSEventService extends GeneralEventWrapper {
}
