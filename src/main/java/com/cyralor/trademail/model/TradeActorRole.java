/*
 * Roles an actor can take in a trade: SELLER, BUYER or ADMIN.
 */
package com.cyralor.trademail.model;

public enum TradeActorRole {
    SELLER,
    BUYER,
    ADMIN
}
