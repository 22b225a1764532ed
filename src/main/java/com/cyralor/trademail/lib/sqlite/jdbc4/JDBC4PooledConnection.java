/*
 * Base for pooled connections whose statement event listener methods have empty bodies, so
 * listeners are neither stored nor notified.
 */
package com.cyralor.trademail.lib.sqlite.jdbc4;

import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * A JDBC 4 specific subclass for {@link PooledConnection}
 */
public abstract class JDBC4PooledConnection implements PooledConnection {

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
    }

}
