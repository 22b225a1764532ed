/*
 * Lifecycle states of a trade. PENDING_BUYER is the only pending state; the three claimable and
 * two expired states form disjoint groups, so each constant matches at most one check.
 */
package com.cyralor.trademail.model;

public enum TradeState {
    PENDING_BUYER,
    CANCELLED_CLAIMABLE,
    DECLINED_CLAIMABLE,
    COMPLETED_CLAIMABLE,
    EXPIRED_PENDING_LOST,
    EXPIRED_CLAIMABLE_LOST;

    public boolean isPending() {
        return this == PENDING_BUYER;
    }

    public boolean isClaimable() {
        return this == CANCELLED_CLAIMABLE
                || this == DECLINED_CLAIMABLE
                || this == COMPLETED_CLAIMABLE;
    }

    public boolean isExpired() {
        return this == EXPIRED_PENDING_LOST || this == EXPIRED_CLAIMABLE_LOST;
    }
}
