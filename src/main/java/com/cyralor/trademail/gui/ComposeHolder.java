/*
 * Carries what a compose chest must remember between clicks: the seller's and buyer's ids, the
 * buyer's name for messages, and the note typed with the send command.
 */
package com.cyralor.trademail.gui;

import java.util.UUID;

/**
 * The compose chest of one seller for one buyer. Once sent, closing it hands nothing back.
 */
public final class ComposeHolder extends TradeMailHolder {
    private final UUID sellerUuid;
    private final UUID buyerUuid;
    private final String buyerName;
    private final String note;
    /**
     * Starts false and only markSent changes it; nothing resets it, so a holder can be sent at
     * most once.
     */
    private boolean sent;

    public ComposeHolder(UUID sellerUuid, UUID buyerUuid, String buyerName, String note) {
        this.sellerUuid = sellerUuid;
        this.buyerUuid = buyerUuid;
        this.buyerName = buyerName;
        this.note = note;
    }

    public UUID buyerUuid() {
        return buyerUuid;
    }

    public String buyerName() {
        return buyerName;
    }

    public String note() {
        return note;
    }

    public boolean sent() {
        return sent;
    }

    public void markSent() {
        sent = true;
    }
}
