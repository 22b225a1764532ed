package com.cyralor.trademail.repository;

import com.cyralor.trademail.database.DatabaseManager;
import com.cyralor.trademail.model.TradeRecord;
import com.cyralor.trademail.model.TradeState;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Holds no state besides the manager, so any thread-safety comes from how DatabaseManager hands
 * out connections.
 */
public final class TradeRepository {

    private final DatabaseManager databaseManager;

    public TradeRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * Can run on every startup: IF NOT EXISTS makes each CREATE a no-op when the object already
     * exists.
     */
    public void initializeSchema() {
        try (Connection connection = this.databaseManager.getConnection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS trades (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    seller_uuid TEXT NOT NULL,
                    seller_name TEXT NOT NULL,
                    buyer_uuid TEXT NOT NULL,
                    buyer_name TEXT NOT NULL,
                    note TEXT NOT NULL DEFAULT '',
                    state TEXT NOT NULL,
                    created_at INTEGER NOT NULL,
                    pending_expiry_at INTEGER NOT NULL,
                    claim_expiry_at INTEGER,
                    last_transition_at INTEGER NOT NULL,
                    seller_offer_yaml TEXT,
                    requested_payment_yaml TEXT,
                    buyer_draft_yaml TEXT,
                    seller_claim_yaml TEXT,
                    buyer_claim_yaml TEXT,
                    seller_claimed INTEGER NOT NULL DEFAULT 0,
                    buyer_claimed INTEGER NOT NULL DEFAULT 0
                )
                """);

            // If the trades table already exists without a note column, the CREATE above leaves it
            // untouched, so the column is added here. The '' default gives existing rows a value
            // that satisfies NOT NULL.
            ensureColumn(connection, "trades", "note", "TEXT NOT NULL DEFAULT ''");

            // The leading buyer_uuid column matches the filter in listInbox, and
            // last_transition_at DESC matches its sort order.
            statement.executeUpdate("""
                CREATE INDEX IF NOT EXISTS idx_trades_buyer_state
                ON trades(buyer_uuid, state, last_transition_at DESC)
                """);
            statement.executeUpdate("""
                CREATE INDEX IF NOT EXISTS idx_trades_seller_state
                ON trades(seller_uuid, state, last_transition_at DESC)
                """);
            // Column order mirrors findExpirable, which filters by state first and then compares
            // the expiry timestamps.
            statement.executeUpdate("""
                CREATE INDEX IF NOT EXISTS idx_trades_pending_expiry
                ON trades(state, pending_expiry_at, claim_expiry_at)
                """);
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS trade_audit_log (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    trade_id INTEGER NOT NULL,
                    actor_uuid TEXT,
                    actor_name TEXT NOT NULL,
                    action TEXT NOT NULL,
                    details TEXT,
                    created_at INTEGER NOT NULL,
                    FOREIGN KEY(trade_id) REFERENCES trades(id) ON DELETE CASCADE
                )
                """);
        } catch (SQLException exception) {
            // Wrapping in an unchecked exception means a schema failure aborts the caller instead
            // of leaving the repository half-initialised.
            throw new IllegalStateException("Failed to initialize TradeMail schema.", exception);
        }
    }

    /**
     * Ignores record.id() and lets the database assign one. Returns a copy of the record with the
     * generated id and every other field unchanged, so callers should use the returned object from
     * then on.
     */
    public TradeRecord insert(TradeRecord record) {
        try (Connection connection = this.databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO trades (
                    seller_uuid, seller_name, buyer_uuid, buyer_name, note, state, created_at, pending_expiry_at,
                    claim_expiry_at, last_transition_at, seller_offer_yaml, requested_payment_yaml, buyer_draft_yaml,
                    seller_claim_yaml, buyer_claim_yaml, seller_claimed, buyer_claimed
                ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """, Statement.RETURN_GENERATED_KEYS)) {
            // false because the INSERT has only the 17 column placeholders and no id slot.
            bindRecord(statement, record, false);
            statement.executeUpdate();
            try (ResultSet generatedKeys = statement.getGeneratedKeys()) {
                // Reached only if the driver returns no key row for the insert; the row may
                // already be written at that point.
                if (!generatedKeys.next()) {
                    throw new IllegalStateException("Trade insert did not return an id.");
                }
                return new TradeRecord(
                    generatedKeys.getLong(1),
                    record.sellerUuid(),
                    record.sellerName(),
                    record.buyerUuid(),
                    record.buyerName(),
                    record.note(),
                    record.state(),
                    record.createdAt(),
                    record.pendingExpiryAt(),
                    record.claimExpiryAt(),
                    record.lastTransitionAt(),
                    record.sellerOfferYaml(),
                    record.requestedPaymentYaml(),
                    record.buyerDraftYaml(),
                    record.sellerClaimYaml(),
                    record.buyerClaimYaml(),
                    record.sellerClaimed(),
                    record.buyerClaimed()
                );
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to insert trade.", exception);
        }
    }

    /**
     * Overwrites all 17 columns from the record, so any field left stale in the record is written
     * back as-is. An id that matches no row updates nothing and raises no error, because the
     * affected-row count is ignored.
     */
    public void update(TradeRecord record) {
        try (Connection connection = this.databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("""
                UPDATE trades SET
                    seller_uuid = ?,
                    seller_name = ?,
                    buyer_uuid = ?,
                    buyer_name = ?,
                    note = ?,
                    state = ?,
                    created_at = ?,
                    pending_expiry_at = ?,
                    claim_expiry_at = ?,
                    last_transition_at = ?,
                    seller_offer_yaml = ?,
                    requested_payment_yaml = ?,
                    buyer_draft_yaml = ?,
                    seller_claim_yaml = ?,
                    buyer_claim_yaml = ?,
                    seller_claimed = ?,
                    buyer_claimed = ?
                WHERE id = ?
                """)) {
            bindRecord(statement, record, true);
            // Position 18 is the WHERE id placeholder, directly after the 17 values that
            // bindRecord fills.
            statement.setLong(18, record.id());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to update trade #" + record.id(), exception);
        }
    }

    /**
     * Returns empty instead of throwing when no row has this id, so callers must handle a missing
     * trade themselves.
     */
    public Optional<TradeRecord> findById(long tradeId) {
        try (Connection connection = this.databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM trades WHERE id = ?")) {
            statement.setLong(1, tradeId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return Optional.empty();
                }
                return Optional.of(mapRecord(resultSet));
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to load trade #" + tradeId, exception);
        }
    }

    /**
     * Returns the buyer's trades in every state. Ties on last_transition_at fall back to id DESC,
     * so rows touched in the same millisecond still come out in a fixed order.
     */
    public List<TradeRecord> listInbox(UUID buyerUuid) {
        return queryMany(
            "SELECT * FROM trades WHERE buyer_uuid = ? ORDER BY last_transition_at DESC, id DESC",
            buyerUuid.toString()
        );
    }

    /**
     * Seller-side counterpart of listInbox, with the same ordering and no state filter.
     */
    public List<TradeRecord> listSent(UUID sellerUuid) {
        return queryMany(
            "SELECT * FROM trades WHERE seller_uuid = ? ORDER BY last_transition_at DESC, id DESC",
            sellerUuid.toString()
        );
    }

    /**
     * Both filters are optional. For example, stateFilter PENDING_BUYER with playerFilter "Al"
     * gives "... AND state = ? AND (LOWER(seller_name) LIKE ? OR LOWER(buyer_name) LIKE ?)" with
     * params ["PENDING_BUYER", "%al%", "%al%"]. With both null, every trade is returned.
     */
    public List<TradeRecord> listAll(TradeState stateFilter, String playerFilter) {
        // "1=1" is always true, which lets each filter append " AND ..." without tracking whether
        // a WHERE clause already has a condition.
        StringBuilder sql = new StringBuilder("SELECT * FROM trades WHERE 1=1");
        List<String> params = new ArrayList<>();

        if (stateFilter != null) {
            sql.append(" AND state = ?");
            params.add(stateFilter.name());
        }
        // A null, empty or whitespace-only filter is skipped rather than matching every name
        // through "%%".
        if (playerFilter != null && !playerFilter.isBlank()) {
            sql.append(" AND (LOWER(seller_name) LIKE ? OR LOWER(buyer_name) LIKE ?)");
            // The same lowercased pattern is bound twice, once for the seller name and once for
            // the buyer name, giving a case-insensitive substring match on either side.
            String value = "%" + playerFilter.toLowerCase() + "%";
            params.add(value);
            params.add(value);
        }

        sql.append(" ORDER BY last_transition_at DESC, id DESC");
        // Parameters are passed in the same order their placeholders were appended, which
        // queryMany depends on for positional binding.
        return queryMany(sql.toString(), params.toArray(String[]::new));
    }

    /**
     * Selects two kinds of due trades: PENDING_BUYER rows whose pending_expiry_at has passed, and
     * claimable rows whose claim_expiry_at is set and has passed. Because of <=, a timestamp equal
     * to now counts as expired. Claimable rows with a NULL claim expiry are never returned.
     */
    public List<TradeRecord> findExpirable(long now) {
        try (Connection connection = this.databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("""
                SELECT * FROM trades
                WHERE (state = ? AND pending_expiry_at <= ?)
                   OR (state IN (?, ?, ?) AND claim_expiry_at IS NOT NULL AND claim_expiry_at <= ?)
                ORDER BY id ASC
                """)) {
            // The six placeholders are bound by position: 1 is the pending state, 2 the first now,
            // 3–5 the three claimable states and 6 the second now.
            statement.setString(1, TradeState.PENDING_BUYER.name());
            statement.setLong(2, now);
            statement.setString(3, TradeState.CANCELLED_CLAIMABLE.name());
            statement.setString(4, TradeState.DECLINED_CLAIMABLE.name());
            statement.setString(5, TradeState.COMPLETED_CLAIMABLE.name());
            statement.setLong(6, now);
            try (ResultSet resultSet = statement.executeQuery()) {
                List<TradeRecord> records = new ArrayList<>();
                while (resultSet.next()) {
                    records.add(mapRecord(resultSet));
                }
                return records;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to find expirable trades.", exception);
        }
    }

    /**
     * Stamps created_at from the system clock at write time, not from any trade timestamp. A null
     * actorUuid is stored as SQL NULL. A null actorName violates the NOT NULL column and ends in
     * the wrapped IllegalStateException.
     */
    public void addAuditEntry(long tradeId, UUID actorUuid, String actorName, String action, String details) {
        try (Connection connection = this.databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO trade_audit_log (trade_id, actor_uuid, actor_name, action, details, created_at)
                VALUES (?, ?, ?, ?, ?, ?)
                """)) {
            statement.setLong(1, tradeId);
            if (actorUuid == null) {
                statement.setNull(2, Types.VARCHAR);
            } else {
                statement.setString(2, actorUuid.toString());
            }
            statement.setString(3, actorName);
            statement.setString(4, action);
            statement.setString(5, details);
            statement.setLong(6, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to write audit entry for trade #" + tradeId, exception);
        }
    }

    /**
     * Binds every parameter as a string at 1-based positions, so the number of params must equal
     * the number of placeholders in sql.
     */
    private List<TradeRecord> queryMany(String sql, String... params) {
        try (Connection connection = this.databaseManager.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int index = 0; index < params.length; index++) {
                statement.setString(index + 1, params[index]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                List<TradeRecord> records = new ArrayList<>();
                while (resultSet.next()) {
                    records.add(mapRecord(resultSet));
                }
                return records;
            }
        } catch (SQLException exception) {
            throw new IllegalStateException("Failed to query trades.", exception);
        }
    }

    /**
     * Fills positions 1–17 in the column order shared by the INSERT and UPDATE statements. The
     * caller binds anything after 17. Booleans are stored as 1 or 0 to match the INTEGER columns.
     */
    private void bindRecord(PreparedStatement statement, TradeRecord record, boolean includeIdAtEnd) throws SQLException {
        statement.setString(1, record.sellerUuid().toString());
        statement.setString(2, record.sellerName());
        statement.setString(3, record.buyerUuid().toString());
        statement.setString(4, record.buyerName());
        statement.setString(5, record.note());
        statement.setString(6, record.state().name());
        statement.setLong(7, record.createdAt());
        statement.setLong(8, record.pendingExpiryAt());
        // A null Long is written as SQL NULL. Passing it to setLong would unbox it and throw a
        // NullPointerException.
        if (record.claimExpiryAt() == null) {
            statement.setNull(9, Types.BIGINT);
        } else {
            statement.setLong(9, record.claimExpiryAt());
        }
        statement.setLong(10, record.lastTransitionAt());
        statement.setString(11, record.sellerOfferYaml());
        statement.setString(12, record.requestedPaymentYaml());
        statement.setString(13, record.buyerDraftYaml());
        statement.setString(14, record.sellerClaimYaml());
        statement.setString(15, record.buyerClaimYaml());
        statement.setInt(16, record.sellerClaimed() ? 1 : 0);
        statement.setInt(17, record.buyerClaimed() ? 1 : 0);
    }

    private TradeRecord mapRecord(ResultSet resultSet) throws SQLException {
        // getLong returns 0 for a NULL column, so wasNull must be checked right after this read to
        // tell a missing claim expiry from the value 0.
        long claimExpiryValue = resultSet.getLong("claim_expiry_at");
        Long claimExpiryAt = resultSet.wasNull() ? null : claimExpiryValue;
        // A malformed UUID or an unknown state name in the row makes this throw
        // IllegalArgumentException. That is not an SQLException, so it escapes the callers' catch
        // blocks unwrapped.
        return new TradeRecord(
            resultSet.getLong("id"),
            UUID.fromString(resultSet.getString("seller_uuid")),
            resultSet.getString("seller_name"),
            UUID.fromString(resultSet.getString("buyer_uuid")),
            resultSet.getString("buyer_name"),
            resultSet.getString("note"),
            TradeState.valueOf(resultSet.getString("state")),
            resultSet.getLong("created_at"),
            resultSet.getLong("pending_expiry_at"),
            claimExpiryAt,
            resultSet.getLong("last_transition_at"),
            resultSet.getString("seller_offer_yaml"),
            resultSet.getString("requested_payment_yaml"),
            resultSet.getString("buyer_draft_yaml"),
            resultSet.getString("seller_claim_yaml"),
            resultSet.getString("buyer_claim_yaml"),
            resultSet.getInt("seller_claimed") == 1,
            resultSet.getInt("buyer_claimed") == 1
        );
    }

    private boolean ensureColumn(
        Connection connection,
        String tableName,
        String columnName,
        String definition
    ) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("PRAGMA table_info(" + tableName + ")")) {
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    if (columnName.equalsIgnoreCase(resultSet.getString("name"))) {
                        return false;
                    }
                }
            }
        }

        try (Statement alterStatement = connection.createStatement()) {
            // Existing rows take the default from the definition string, which lets a NOT NULL
            // column be added to a table that already has data.
            alterStatement.executeUpdate("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + definition);
        }
        return true;
    }
}
