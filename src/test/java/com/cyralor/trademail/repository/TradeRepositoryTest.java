/*
 * Checks TradeRepository against a real SQLite file in a temporary folder: a whole-record round
 * trip, filtered listing, selection of due trades and adding the note column to an older table.
 * openStore builds the plugin, config and DatabaseManager, and each test then sets up the schema
 * itself.
 */
package com.cyralor.trademail.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyralor.trademail.TradeMailPlugin;
import com.cyralor.trademail.config.ConfigManager;
import com.cyralor.trademail.database.DatabaseManager;
import com.cyralor.trademail.model.TradeRecord;
import com.cyralor.trademail.model.TradeState;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TradeRepositoryTest {
    /**
     * Random ids per run; only names, states and expiry times vary between records.
     */
    private static final UUID ALICE = UUID.randomUUID();
    private static final UUID BOB = UUID.randomUUID();

    @TempDir
    File dataFolder;
    private DatabaseManager databaseManager;
    private TradeRepository repository;

    @BeforeEach
    void openStore() {
        TradeMailPlugin plugin = new TradeMailPlugin();
        // init sets the plugin's name, data folder and command names, so load can write and read
        // config.yml in the temporary folder.
        plugin.init("TradeMail", dataFolder, List.of("trademail"));
        ConfigManager configManager = new ConfigManager(plugin);
        configManager.load();
        databaseManager = new DatabaseManager(plugin, configManager);
        databaseManager.initialize();
        // initializeSchema is not called here, so the schema test can create an older table first.
        repository = new TradeRepository(databaseManager);
    }

    /**
     * Every field is set, with a null draft, a nullable claim expiry and mixed claimed flags, so
     * equality covers them all; insert hands back the record with its stored id in place of 0.
     */
    private static TradeRecord trade(String seller, String buyer, TradeState state, long pendingExpiry, Long claimExpiry) {
        return new TradeRecord(0, ALICE, seller, BOB, buyer, "a note", state, 1, pendingExpiry, claimExpiry, 2,
                "offer", "payment", null, "seller claim", "buyer claim", true, false);
    }

    private static List<Long> ids(List<TradeRecord> trades) {
        return trades.stream().map(TradeRecord::id).toList();
    }

    @Test
    void insertedTradeReadsBackWhole() {
        repository.initializeSchema();
        TradeRecord inserted = repository.insert(trade("Alice", "Bob", TradeState.PENDING_BUYER, 100, null));

        // Record equality compares every component, so the whole row, nulls and flags included,
        // must read back as inserted.
        assertEquals(inserted, repository.findById(inserted.id()).orElseThrow());
        TradeRecord claimable = trade("Alice", "Bob", TradeState.COMPLETED_CLAIMABLE, 100, 500L);
        // A claimable trade's Long claim expiry of 500 survives the round trip.
        assertEquals(500L, repository.findById(repository.insert(claimable).id()).orElseThrow().claimExpiryAt());
    }

    @Test
    void listAllFiltersByStateAndByEitherNameIgnoringCase() {
        repository.initializeSchema();
        long first = repository.insert(trade("Alice", "Bob", TradeState.PENDING_BUYER, 100, null)).id();
        long second = repository.insert(trade("Carol", "Dave", TradeState.DECLINED_CLAIMABLE, 100, 200L)).id();
        long third = repository.insert(trade("Dave", "Alice", TradeState.PENDING_BUYER, 100, null)).id();

        // A blank name counts as no filter, and results come newest id first.
        assertEquals(List.of(third, second, first), ids(repository.listAll(null, " ")));
        assertEquals(List.of(third, first), ids(repository.listAll(TradeState.PENDING_BUYER, null)));
        // aV matches Dave as buyer of the second trade and seller of the third, ignoring case.
        assertEquals(List.of(third, second), ids(repository.listAll(null, "aV")));
        // Both filters together keep only the pending trade involving Dave.
        assertEquals(List.of(third), ids(repository.listAll(TradeState.PENDING_BUYER, "dave")));
    }

    @Test
    void findExpirableTakesDueTradesWithInclusiveBounds() {
        repository.initializeSchema();
        long pendingDue = repository.insert(trade("A", "B", TradeState.PENDING_BUYER, 100, null)).id();
        repository.insert(trade("A", "B", TradeState.PENDING_BUYER, 101, null));
        // Claimable states are judged by claim expiry, so a pending expiry of 999 does not keep
        // this one.
        long claimDue = repository.insert(trade("A", "B", TradeState.CANCELLED_CLAIMABLE, 999, 100L)).id();
        repository.insert(trade("A", "B", TradeState.COMPLETED_CLAIMABLE, 0, 101L));
        // A claimable trade with no claim expiry is never due, and an already expired state is not
        // picked again even at 0.
        repository.insert(trade("A", "B", TradeState.DECLINED_CLAIMABLE, 0, null));
        repository.insert(trade("A", "B", TradeState.EXPIRED_CLAIMABLE_LOST, 0, 0L));

        // Both bounds are inclusive at 100, so 101 is left out; results come oldest id first,
        // unlike listAll.
        assertEquals(List.of(pendingDue, claimDue), ids(repository.findExpirable(100)));
    }

    @Test
    void schemaAddsTheNoteColumnToAnOlderTable() throws SQLException {
        try (Connection connection = databaseManager.getConnection();
             Statement statement = connection.createStatement()) {
            // This table has every current column except note.
            statement.executeUpdate("""
                CREATE TABLE trades (id INTEGER PRIMARY KEY AUTOINCREMENT, seller_uuid TEXT NOT NULL,
                    seller_name TEXT NOT NULL, buyer_uuid TEXT NOT NULL, buyer_name TEXT NOT NULL,
                    state TEXT NOT NULL, created_at INTEGER NOT NULL, pending_expiry_at INTEGER NOT NULL,
                    claim_expiry_at INTEGER, last_transition_at INTEGER NOT NULL, seller_offer_yaml TEXT,
                    requested_payment_yaml TEXT, buyer_draft_yaml TEXT, seller_claim_yaml TEXT,
                    buyer_claim_yaml TEXT, seller_claimed INTEGER NOT NULL DEFAULT 0,
                    buyer_claimed INTEGER NOT NULL DEFAULT 0)""");
            statement.executeUpdate("INSERT INTO trades (seller_uuid, seller_name, buyer_uuid, buyer_name, state,"
                    + " created_at, pending_expiry_at, last_transition_at) VALUES ('" + ALICE + "', 'Alice', '" + BOB
                    + "', 'Bob', 'PENDING_BUYER', 1, 2, 3)");
        }

        // initializeSchema must add note to the existing table rather than leave it as it is.
        repository.initializeSchema();

        // The older row still reads back, with an empty note, and new rows store their own.
        assertEquals("", repository.findById(1).orElseThrow().note());
        assertEquals("a note", repository.findById(repository.insert(trade("A", "B", TradeState.PENDING_BUYER, 1, null)).id())
                .orElseThrow().note());
    }
}
