package com.sollerix.commons.log;

import com.obdavio.commons.log.GLog;

/**
 * The IoT library's log, the same as GLog.
 */
public class HFLog extends GLog {
}
