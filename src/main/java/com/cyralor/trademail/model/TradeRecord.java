/*
 * Immutable snapshot of one trade between a seller and a buyer, with its payloads held as YAML
 * strings. Participant checks compare UUIDs, and claim checks combine the state with per-side
 * flags and stored YAML. Each with method builds a changed copy that stamps lastTransitionAt with
 * the given time while keeping id, parties, note, createdAt, pendingExpiryAt, the offer and the
 * requested payment.
 */
package com.cyralor.trademail.model;

import java.util.UUID;

public record TradeRecord(
        long id,
        UUID sellerUuid,
        String sellerName,
        UUID buyerUuid,
        String buyerName,
        String note,
        TradeState state,
        long createdAt,
        long pendingExpiryAt,
        Long claimExpiryAt,
        long lastTransitionAt,
        String sellerOfferYaml,
        String requestedPaymentYaml,
        String buyerDraftYaml,
        String sellerClaimYaml,
        String buyerClaimYaml,
        boolean sellerClaimed,
        boolean buyerClaimed
) {

    /**
     * A null argument yields false, since equals on a non-null UUID rejects null.
     */
    public boolean isSeller(final UUID uuid) {
        return sellerUuid.equals(uuid);
    }

    public boolean isBuyer(final UUID uuid) {
        return buyerUuid.equals(uuid);
    }

    public boolean isParticipant(final UUID uuid) {
        return isSeller(uuid) || isBuyer(uuid);
    }

    /**
     * True only while the state is claimable, the seller has not claimed yet and a non-blank
     * seller claim YAML exists; e.g. COMPLETED_CLAIMABLE with sellerClaimed false but a
     * sellerClaimYaml of only spaces gives false.
     */
    public boolean canSellerClaim() {
        return state.isClaimable() && !sellerClaimed && sellerClaimYaml != null && !sellerClaimYaml.isBlank();
    }

    /**
     * Same rule for the buyer side, read from buyerClaimed and buyerClaimYaml; the two sides are
     * checked independently.
     */
    public boolean canBuyerClaim() {
        return state.isClaimable() && !buyerClaimed && buyerClaimYaml != null && !buyerClaimYaml.isBlank();
    }

    /**
     * Changes only the buyer draft and lastTransitionAt; state, claim data and expiry times stay
     * as they were.
     */
    public TradeRecord withBuyerDraft(final String newBuyerDraftYaml, final long now) {
        return new TradeRecord(
                id,
                sellerUuid,
                sellerName,
                buyerUuid,
                buyerName,
                note,
                state,
                createdAt,
                pendingExpiryAt,
                claimExpiryAt,
                now,
                sellerOfferYaml,
                requestedPaymentYaml,
                newBuyerDraftYaml,
                sellerClaimYaml,
                buyerClaimYaml,
                sellerClaimed,
                buyerClaimed
        );
    }

    /**
     * Full transition copy: the caller supplies every mutable field, so any value not meant to
     * change must be passed in again; newClaimExpiryAt may be null.
     */
    public TradeRecord withState(
            final TradeState newState,
            final Long newClaimExpiryAt,
            final long now,
            final String newBuyerDraftYaml,
            final String newSellerClaimYaml,
            final String newBuyerClaimYaml,
            final boolean newSellerClaimed,
            final boolean newBuyerClaimed
    ) {
        return new TradeRecord(
                id,
                sellerUuid,
                sellerName,
                buyerUuid,
                buyerName,
                note,
                newState,
                createdAt,
                pendingExpiryAt,
                newClaimExpiryAt,
                now,
                sellerOfferYaml,
                requestedPaymentYaml,
                newBuyerDraftYaml,
                newSellerClaimYaml,
                newBuyerClaimYaml,
                newSellerClaimed,
                newBuyerClaimed
        );
    }

    /**
     * Marks the seller side done by setting the flag and clearing the seller claim YAML, so
     * canSellerClaim turns false on both counts while the buyer side is untouched.
     */
    public TradeRecord withSellerClaimed(final long now) {
        return new TradeRecord(
                id,
                sellerUuid,
                sellerName,
                buyerUuid,
                buyerName,
                note,
                state,
                createdAt,
                pendingExpiryAt,
                claimExpiryAt,
                now,
                sellerOfferYaml,
                requestedPaymentYaml,
                buyerDraftYaml,
                null,
                buyerClaimYaml,
                true,
                buyerClaimed
        );
    }

    /**
     * Buyer mirror of withSellerClaimed: buyerClaimYaml becomes null and buyerClaimed true.
     */
    public TradeRecord withBuyerClaimed(final long now) {
        return new TradeRecord(
                id,
                sellerUuid,
                sellerName,
                buyerUuid,
                buyerName,
                note,
                state,
                createdAt,
                pendingExpiryAt,
                claimExpiryAt,
                now,
                sellerOfferYaml,
                requestedPaymentYaml,
                buyerDraftYaml,
                sellerClaimYaml,
                null,
                sellerClaimed,
                true
        );
    }
}
