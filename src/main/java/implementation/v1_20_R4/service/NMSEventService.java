package implementation.v1_20_R4.service;

import jalrobex.pm2.cv.api.util.wrapper.GeneralEventWrapper;

/**
 * v1_20_R4 implementation of NMSEventService
 */
public class NMSEventService extends GeneralEventWrapper {

}
