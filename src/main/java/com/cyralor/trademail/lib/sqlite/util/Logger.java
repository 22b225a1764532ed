/*
 * Logging contract taking messages as suppliers, so implementations can build text lazily; errors
 * also carry a throwable.
 */
package com.cyralor.trademail.lib.sqlite.util;

import java.util.function.Supplier;

public interface Logger {

    void trace(Supplier<String> msg);

    void info(Supplier<String> msg);

    void warn(Supplier<String> msg);

    void error(Supplier<String> msg, Throwable t);

}
