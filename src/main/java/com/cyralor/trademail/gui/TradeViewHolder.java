/*
 * Records which stored trade a view chest shows, who opened it and in which role, and whether
 * clicks may change anything, so the trade can be looked up again by its id.
 */
package com.cyralor.trademail.gui;

import com.cyralor.trademail.model.TradeActorRole;

import java.util.UUID;

/**
 * The chest showing one stored trade to one viewer in one role.
 */
public final class TradeViewHolder extends TradeMailHolder {
    private final long tradeId;
    private final UUID viewerUuid;
    private final TradeActorRole role;
    private final boolean readOnly;

    public TradeViewHolder(long tradeId, UUID viewerUuid, TradeActorRole role, boolean readOnly) {
        this.tradeId = tradeId;
        this.viewerUuid = viewerUuid;
        this.role = role;
        this.readOnly = readOnly;
    }

    public long tradeId() {
        return tradeId;
    }

    public TradeActorRole role() {
        return role;
    }

    public boolean readOnly() {
        return readOnly;
    }
}
