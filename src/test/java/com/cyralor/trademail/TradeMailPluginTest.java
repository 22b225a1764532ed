/*
 * Drives the plugin end to end through a ConsoleServer that takes text lines such as "alice
 * /trademail send bob", "bob click 49" or "tick 20" and prints messages, chest views and cancelled
 * clicks to one captured stream. start writes an optional config, boots the server and joins alice
 * and bob. run clears the stream, feeds its lines in order and returns only what they printed, so
 * each assertion sees the output of its own lines. place and sendTrade build trades by clicking as
 * a player would, and state reads a trade's state back through admin inspect.
 */
package com.cyralor.trademail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/** Every command and chest action, carried out through the stand-in console server as a user would. */
class TradeMailPluginTest {
    /**
     * JUnit gives each test a new temporary folder as the plugin's data folder, so config.yml, the
     * database and trade numbers never carry over between tests.
     */
    @TempDir
    File dataFolder;
    /**
     * Everything the server prints lands here; the PrintStream is created with autoflush, so
     * output is in the buffer as soon as it is written.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private ConsoleServer host;

    /**
     * A null config leaves the folder empty so the plugin writes its default config.yml; otherwise
     * the given text is in place before the server starts, so the first load reads it.
     */
    private void start(String config) throws Exception {
        if (config != null) {
            Files.createDirectories(dataFolder.toPath());
            Files.writeString(new File(dataFolder, "config.yml").toPath(), config);
        }
        host = new ConsoleServer(dataFolder, new PrintStream(buffer, true, StandardCharsets.UTF_8));
        host.start();
        // Both players are online before any test step; carol exists only where a test joins her.
        run("join alice", "join bob");
    }

    /**
     * Stopping the server disables the plugin, which the first test relies on to hand open compose
     * items back.
     */
    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private String run(String... lines) {
        // Clearing first means the returned text holds only what these lines printed, not earlier
        // setup output.
        buffer.reset();
        for (String line : lines) {
            host.execute(line);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * Sums the amounts of every stack of the material in the player's own inventory, so split
     * stacks count together; empty slots are null and skipped.
     */
    private int count(String name, Material material) {
        return Arrays.stream(host.player(name).getInventory().getContents())
                .filter(item -> item != null && item.getType() == material)
                .mapToInt(ItemStack::getAmount)
                .sum();
    }

    /** Gives the items, picks them up from the player's own slot and puts them into a chest slot. */
    private void place(String name, Material material, int amount, int slot) {
        run("give " + name + " " + material + " " + amount);
        // The scan takes the first own slot holding the material, and expects the give to have put
        // one there.
        ItemStack[] own = host.player(name).getInventory().getContents();
        int ownSlot = 0;
        while (own[ownSlot] == null || own[ownSlot].getType() != material) {
            ownSlot++;
        }
        // Own slot i is clicked as 54 + i, so an item in own slot 2 is clicked as 56; the first
        // click lifts the whole stack onto the cursor and the second drops it into the chest slot.
        run(name + " click " + (54 + ownSlot), name + " click " + slot);
    }

    /** A trade of 3 diamonds for 2 emeralds. */
    private String sendTrade(String seller, String buyer) {
        // Diamonds go into offer slot 10 and emeralds into payment slot 19, then slot 49 sends;
        // the returned text is what the send printed.
        run(seller + " /trademail send " + buyer);
        place(seller, Material.DIAMOND, 3, 10);
        place(seller, Material.EMERALD, 2, 19);
        return run(seller + " click 49");
    }

    private String state(int tradeId) {
        // Only the first line of the inspect output is kept, which names the trade and its state,
        // such as "Trade 1 (Completed)", or says the trade was not found.
        return run("console trademail admin inspect " + tradeId).lines().findFirst().orElseThrow();
    }

    @Test
    void enableWritesConfigAndStoreRemindsOnlinePlayersAndDisableHandsBackComposeItems() throws Exception {
        start(null);
        sendTrade("alice", "bob");
        // A second compose is left open with 4 gold ingots in it, so stopping the server must hand
        // them back.
        run("alice /trademail send bob");
        place("alice", Material.GOLD_INGOT, 4, 10);
        host.stop();
        assertEquals(4, count("alice", Material.GOLD_INGOT));
        // Both the default config and the SQLite file exist after the first run, so a new server
        // on the same folder finds trade 1.
        assertTrue(new File(dataFolder, "config.yml").isFile() && new File(dataFolder, "trademail.db").isFile());

        // bob joins before the new server starts, so his reminder comes while the plugin enables
        // with him already online.
        host = new ConsoleServer(dataFolder, new PrintStream(buffer, true, StandardCharsets.UTF_8));
        buffer.reset();
        host.execute("join bob");
        host.start();
        String out = buffer.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("[bob] [TradeMail] TradeMail reminders:"), out);
        assertTrue(out.contains("[bob] 1 (Pending Buyer) alice -> bob"), out);
    }

    @Test
    void helpListsAdminLinesOnlyForAdmins() throws Exception {
        start(null);
        // An unknown subcommand prints the same help as none, and a non-op sees no admin lines in
        // either.
        String out = run("bob /trademail", "bob /trademail bogus");
        assertTrue(out.contains("[bob] /trademail deny <number>"), out);
        assertFalse(out.contains("admin"), out);
        assertTrue(run("op bob", "bob /trademail bogus").contains("[bob] /trademail admin reload - reload TradeMail config"));
    }

    @Test
    void composeSendsTheTradeAndLocksEveryOtherSlot() throws Exception {
        start(null);
        // The extra spaces in the message collapse to single spaces, as bob's received message
        // below shows.
        run("alice /trademail send bob two   words");
        place("alice", Material.DIAMOND, 3, 10);
        // alice's own slot 0 is empty again after the diamonds moved, so the emeralds land there
        // and the stone in slot 1.
        run("give alice EMERALD 2", "give alice STONE 1");
        // Of these seven actions only the plain click on own slot 54 is allowed, lifting the
        // emeralds onto the cursor; the click on locked slot 4, the number-key swap, the
        // double-click, both shift-clicks and the drag reaching slot 28 are cancelled, hence six.
        String out = run("alice click 4", "alice click 11 NUMBER_KEY", "alice click 10 DOUBLE_CLICK",
                "alice click 10 SHIFT_LEFT", "alice click 55 SHIFT_LEFT", "alice click 54", "alice drag 20 28");
        assertEquals(6, out.split("was cancelled").length - 1, out);
        // Dragging the 2 cursor emeralds over 19 and 20 splits them one per slot inside the
        // payment area.
        run("alice drag 19 20");

        out = run("alice click 49");
        assertTrue(out.contains("[alice] [TradeMail] Trade 1 was sent to bob."), out);
        assertTrue(out.contains("[bob] You received TradeMail 1 from alice. Message: two words [Open] [click: /trademail open 1]"), out);
        // The payment template goes back to the seller, while the offered diamonds stay with the
        // trade.
        assertEquals(2, count("alice", Material.EMERALD));
        assertEquals(0, count("alice", Material.DIAMOND));
        assertTrue(run("bob /trademail open 1", "bob look").contains("[bob] chest 19-20: EMERALD x1"));
    }

    @Test
    void composeRefusesMissingOrWrongTargetsAndEmptyRows() throws Exception {
        start(null);
        // A line starting with console runs the command as the console, which cannot compose.
        assertTrue(run("console trademail send bob").contains("[console] Only players can send TradeMail."));
        assertTrue(run("alice /trademail send").contains("Usage: /trademail send <player> [message]"));
        assertTrue(run("alice /trademail send zed").contains("Target player not found."));
        assertTrue(run("alice /trademail send alice").contains("You cannot send TradeMail to yourself."));
        run("alice /trademail send bob");
        // The offer area is checked before the payment area, so an empty chest fails on the offer.
        assertTrue(run("alice click 49").contains("Add at least one item to the offer area before sending."));
        place("alice", Material.DIAMOND, 3, 10);
        assertTrue(run("alice click 49").contains("Add the requested payment template before sending."));
        // No refused send stores anything, so trade 1 never exists.
        assertTrue(state(1).contains("Trade 1 was not found."));
    }

    @Test
    void closingComposeHandsUnsentItemsBack() throws Exception {
        start(null);
        run("alice /trademail send bob");
        place("alice", Material.DIAMOND, 3, 10);
        place("alice", Material.EMERALD, 2, 19);
        // Slot 45 abandons the compose and hands both stacks back.
        run("alice click 45");
        assertEquals(3, count("alice", Material.DIAMOND));
        assertEquals(2, count("alice", Material.EMERALD));
        run("alice /trademail send bob");
        // Slot 12 is also in the offer area; closing the chest hands these 3 diamonds back as
        // well, for 6 in all.
        place("alice", Material.DIAMOND, 3, 12);
        run("alice close");
        assertEquals(6, count("alice", Material.DIAMOND));
        // After closing, the player is back in their own crafting view, not a TradeMail chest.
        assertTrue(run("alice look").contains("[alice] open: Crafting"));
    }

    @Test
    void inboxAndSentListEightTradesAPageNewestFirst() throws Exception {
        start(null);
        // Nine trades make a full first page of 8 and a second page with one.
        for (int trade = 0; trade < 9; trade++) {
            sendTrade("alice", "bob");
        }
        String out = run("bob /trademail inbox");
        assertTrue(out.contains("Inbox page 1/2:"), out);
        // Each listed trade carries one open link, so counting links counts the entries.
        assertEquals(8, out.split("\\[click: /trademail open ").length - 1, out);
        // Newest first: trade 9 is printed before trade 2 on page 1.
        assertTrue(out.indexOf("[bob] 9 (Pending Buyer)") < out.indexOf("[bob] 2 (Pending Buyer)"), out);
        // Asking for page 5 of 2 shows the last page, which holds only trade 1.
        out = run("alice /trademail sent 5");
        assertTrue(out.contains("Sent page 2/2:") && out.contains("[alice] 1 (Pending Buyer) alice -> bob"), out);
        assertFalse(out.contains("[alice] 2 ("), out);
        // bob only received trades, so his sent list is empty.
        assertTrue(run("bob /trademail sent").contains("Sent is empty."));
        assertTrue(run("console trademail inbox").contains("Only players have a TradeMail inbox."));
    }

    @Test
    void openIsForTheTradesSellerAndBuyerOnly() throws Exception {
        start(null);
        sendTrade("alice", "bob");
        // A leading # is accepted before the number.
        assertTrue(run("bob /trademail open #1", "bob look").contains("[bob] open: TradeMail #1"));
        // The seller's view of a pending trade has a Cancel Trade button at slot 49.
        assertTrue(run("alice /trademail open 1", "alice look").contains("[alice] chest 49: BARRIER x1 \"Cancel Trade\""));
        assertTrue(run("join carol", "carol /trademail open 1").contains("You do not have access to TradeMail 1"));
        assertTrue(run("bob /trademail open 99").contains("Trade 99 was not found."));
        // A number that does not parse is reported as trade -1.
        assertTrue(run("bob /trademail open one").contains("Trade -1 was not found."));
        assertTrue(run("bob /trademail open").contains("Usage: /trademail open <number>"));
    }

    @Test
    void buyerConfirmsOnlyAnExactDepositAndClosingSavesTheDraft() throws Exception {
        start(null);
        sendTrade("alice", "bob");
        // A double-click in the player's own inventory is cancelled in a trade view too.
        assertTrue(run("bob /trademail open 1", "bob click 54 DOUBLE_CLICK").contains("bob's click on 54 was cancelled"));
        place("bob", Material.EMERALD, 1, 28);
        // One emerald in deposit slot 28 falls short of the 2 requested, so confirming is refused.
        assertTrue(run("bob click 49").contains("The deposit does not exactly match the requested payment."));
        // Closing stores the deposit as a draft, which reopening shows again in slot 28.
        run("bob close");
        assertTrue(run("bob /trademail open 1", "bob look").contains("[bob] chest 28: EMERALD x1"));

        // The second emerald stacks onto slot 28, making the exact 2 requested.
        place("bob", Material.EMERALD, 1, 28);
        String out = run("bob click 49");
        assertTrue(out.contains("Trade 1 is complete."), out);
        assertTrue(out.contains("[alice] [TradeMail] Trade 1 was completed."), out);
        assertTrue(state(1).contains("Trade 1 (Completed)"));
    }

    @Test
    void buyerDeniesInTheChestOrByCommand() throws Exception {
        start(null);
        sendTrade("alice", "bob");
        run("bob /trademail open 1");
        place("bob", Material.EMERALD, 2, 28);
        // Slot 47 denies; the buyer's deposit stays with the trade until claimed.
        String out = run("bob click 47");
        assertTrue(out.contains("[bob] [TradeMail] Trade 1 was denied.") && out.contains("[alice] [TradeMail] Trade 1 was denied by the buyer."), out);
        // On the denied trade slot 49 claims, returning both emeralds to bob.
        run("bob /trademail open 1", "bob click 49");
        assertEquals(2, count("bob", Material.EMERALD));

        sendTrade("alice", "bob");
        // Deny by command is open only to the buyer, and only while the trade is pending.
        assertTrue(run("alice /trademail deny 2").contains("Only the buyer can deny this TradeMail."));
        assertTrue(run("bob /trademail deny 2").contains("Trade 2 was denied."));
        assertTrue(run("bob /trademail deny 2").contains("This TradeMail is no longer pending."));
        assertTrue(state(2).contains("(Declined)"));
    }

    @Test
    void sellerCancelsInTheChestOrByCommand() throws Exception {
        start(null);
        sendTrade("alice", "bob");
        // Slot 49 in the seller's view of a pending trade cancels it, and both sides are told.
        String out = run("alice /trademail open 1", "alice click 49");
        assertTrue(out.contains("[alice] [TradeMail] Trade 1 was cancelled.") && out.contains("[bob] [TradeMail] Trade 1 was cancelled by the seller."), out);
        // On the cancelled trade the same slot claims, returning the 3 offered diamonds.
        run("alice /trademail open 1", "alice click 49");
        assertEquals(3, count("alice", Material.DIAMOND));

        sendTrade("alice", "bob");
        assertTrue(run("bob /trademail cancel 2").contains("Only the seller can cancel this TradeMail."));
        assertTrue(run("alice /trademail cancel").contains("Usage: /trademail cancel <number>"));
        run("bob /trademail open 2");
        place("bob", Material.EMERALD, 2, 28);
        // The seller cancels while bob still has his deposit in the open chest.
        assertTrue(run("alice /trademail cancel 2").contains("Trade 2 was cancelled."));
        assertTrue(state(2).contains("(Cancelled)"));
        // Closing after the cancel still keeps bob's deposit, which he then claims back.
        run("bob close", "bob /trademail open 2", "bob click 49");
        assertEquals(2, count("bob", Material.EMERALD));
    }

    @Test
    void claimGivesEachSideItsItemsOnceAndOnlyWhenTheyFit() throws Exception {
        start(null);
        sendTrade("alice", "bob");
        run("bob /trademail open 1");
        place("bob", Material.EMERALD, 2, 28);
        // bob confirms, then 2304 stone, 36 stacks of 64, fill his inventory.
        run("bob click 49", "give bob STONE 2304");
        // A claim needs room for every item; a refused claim hands out nothing.
        assertTrue(run("bob click 49").contains("You need enough free inventory space to claim these items."));
        assertEquals(0, count("bob", Material.DIAMOND));

        // Clicking own slot 0 lifts one stone stack onto the cursor and frees a slot.
        run("bob click 54");
        assertTrue(run("bob click 49").contains("Claimed buyer items from trade 1"));
        assertEquals(3, count("bob", Material.DIAMOND));
        // Each side can claim only once, so a second click gives nothing more.
        assertTrue(run("bob click 49").contains("There is nothing for you to claim from this trade."));
        assertEquals(3, count("bob", Material.DIAMOND));
        // alice's first click claims the 2 paid emeralds and the second finds nothing; with the 2
        // template emeralds returned at send, she holds 4.
        run("alice /trademail open 1", "alice click 49", "alice click 49");
        assertEquals(4, count("alice", Material.EMERALD));
    }

    @Test
    void joinRemindsOfPendingAndClaimableTrades() throws Exception {
        start(null);
        // bob is offline when the trade arrives, so the reminder must come on his next join.
        run("quit bob");
        sendTrade("alice", "bob");
        String out = run("join bob");
        assertTrue(out.contains("[bob] [TradeMail] TradeMail reminders:"), out);
        assertTrue(out.contains("[bob] 1 (Pending Buyer) alice -> bob") && out.contains("[click: /trademail open 1]"), out);
        run("bob /trademail deny 1", "quit alice");
        // A declined trade still holds alice's offer for her to claim, so her join lists it.
        assertTrue(run("join alice").contains("[alice] 1 (Declined) alice -> bob"));
        // carol has no trades and gets no reminder header.
        assertFalse(run("join carol").contains("reminders"));
    }

    @Test
    void sweepExpiresDueTradesEveryCleanupInterval() throws Exception {
        // Zero days makes each new pending trade and each new claim window due at once; no cleanup
        // interval is given.
        start("expiry:\n  pending-days: 0\n  claim-days: 0\n");
        sendTrade("alice", "bob");
        sendTrade("alice", "bob");
        // Cancelling trade 2 starts its claim window; after 1199 ticks the sweep has not run yet.
        run("alice /trademail cancel 2", "tick 1199");
        assertTrue(state(1).contains("(Pending Buyer)"));
        // One more tick brings the sweep, which expires both kinds: pending becomes Expired
        // Pending and the cancelled claim Expired Claim.
        run("tick 1");
        assertTrue(state(1).contains("(Expired Pending)"));
        assertTrue(state(2).contains("(Expired Claim)"));
    }

    @Test
    void tabCompletesSubcommandsPlayersAdminSubcommandsAndStates() throws Exception {
        start(null);
        // A non-op gets the player subcommands without admin, and nothing after admin; the
        // completions line ends right after the list.
        assertTrue(run("bob tab /trademail ").contains("[bob] completions: send inbox sent open cancel deny\n"));
        assertTrue(run("bob tab /trademail admin ").contains("[bob] completions: \n"));
        run("op alice");
        assertTrue(run("alice tab /trademail ").contains("deny admin"));
        // Names after send include the sender herself, though sending to oneself is refused.
        assertTrue(run("alice tab /trademail send ").contains("completions: alice bob"));
        assertTrue(run("alice tab /trademail admin ex").contains("completions: expire"));
        // State names complete in lower case by prefix.
        assertTrue(run("alice tab /trademail admin list c").contains("completions: cancelled_claimable completed_claimable"));
    }

    @Test
    void adminListFiltersByStateAndPlayer() throws Exception {
        start(null);
        sendTrade("alice", "bob");
        sendTrade("alice", "bob");
        run("alice /trademail cancel 2");
        // States are given in lower case, and each entry links to admin inspect.
        String out = run("console trademail admin list pending_buyer");
        assertTrue(out.contains("[console] 1 (Pending Buyer) alice -> bob") && out.contains("[click: /trademail admin inspect 1]"), out);
        assertFalse(out.contains("[console] 2 ("), out);
        // The player filter matches part of either name ignoring case, here BO for bob, followed
        // by page 1.
        out = run("console trademail admin list cancelled_claimable BO 1");
        assertTrue(out.contains("[console] 2 (Cancelled)") && !out.contains("[console] 1 ("), out);
        // all lists every state, and carol is in no trade.
        assertTrue(run("console trademail admin list all carol").contains("Admin List is empty."));
    }

    @Test
    void adminInspectSummarisesAndOpensAReadOnlyChest() throws Exception {
        start(null);
        sendTrade("alice", "bob");
        String out = run("console trademail admin inspect 1");
        // From the console, inspect only prints a summary; for a pending trade the buyer has
        // nothing to claim.
        assertTrue(out.contains("[console] [TradeMail] Seller: alice (") && out.contains("Buyer claim available: false"), out);
        run("join carol", "op carol");
        out = run("carol /trademail admin inspect 1", "carol look");
        // A player admin also gets the chest, marked by a compass at slot 49.
        assertTrue(out.contains("[carol] [TradeMail] Trade 1 (Pending Buyer)") && out.contains("chest 49: COMPASS x1 \"Read-only Inspect\""), out);
        // Clicks in the read-only chest are cancelled, here checked on the button.
        assertTrue(run("carol click 10", "carol click 49").contains("carol's click on 49 was cancelled"));
        assertTrue(run("console trademail admin inspect").contains("Usage: /trademail admin inspect <number>"));
    }

    @Test
    void adminCancelForceCancelsPendingTradesOnly() throws Exception {
        start(null);
        sendTrade("alice", "bob");
        // Force-cancel applies only while pending; the second call finds the trade already
        // cancelled.
        assertTrue(run("console trademail admin cancel 1").contains("Trade 1 was force-cancelled."));
        assertTrue(run("console trademail admin cancel 1").contains("Admin cancel only applies to pending trades."));
        // The seller can still claim the offer back after a force-cancel.
        run("alice /trademail open 1", "alice click 49");
        assertEquals(3, count("alice", Material.DIAMOND));
    }

    @Test
    void adminRefundOfACancelledTradeKeepsTheBuyersRefund() throws Exception {
        start(null);
        sendTrade("alice", "bob");
        run("bob /trademail open 1");
        place("bob", Material.EMERALD, 2, 28);
        // bob's deposit is saved as a draft before alice cancels.
        run("bob close", "alice /trademail cancel 1");
        // Refunding a cancelled trade keeps the buyer's deposit claimable.
        assertTrue(run("console trademail admin refund 1").contains("Trade 1 was moved into refund/claim state."));

        assertTrue(run("bob /trademail open 1", "bob click 49").contains("Claimed buyer items from trade 1"));
        assertEquals(2, count("bob", Material.EMERALD));
        // Once one side has claimed, refund is refused.
        assertTrue(run("console trademail admin refund 1").contains("Cannot refund a trade after one side has already claimed items."));
    }

    @Test
    void adminExpireExpiresATradeWhoseTimeHasNotCome() throws Exception {
        start(null);
        sendTrade("alice", "bob");
        sendTrade("alice", "bob");
        // Expire works before the trade is due, and trade 2 stays pending.
        assertTrue(run("console trademail admin expire 1").contains("Trade 1 was expired."));
        assertTrue(state(1).contains("(Expired Pending)"));
        // Confirming on an expired trade leaves its state unchanged.
        run("bob /trademail open 1", "bob click 49");
        assertTrue(state(1).contains("(Expired Pending)"));

        // A declined trade has claims waiting, so expiring it gives Expired Claim, which refund
        // refuses.
        run("bob /trademail deny 2", "console trademail admin expire 2");
        assertTrue(state(2).contains("(Expired Claim)"));
        assertTrue(run("console trademail admin refund 2").contains("Expired trades cannot be refunded."));
    }

    @Test
    void adminCompleteNeedsADraftMatchingThePayment() throws Exception {
        start(null);
        sendTrade("alice", "bob");
        run("bob /trademail open 1");
        place("bob", Material.EMERALD, 1, 28);
        run("bob close");
        // Force-complete checks the saved draft: 1 emerald against 2 requested is refused.
        assertTrue(run("console trademail admin complete 1").contains("Buyer draft does not match the requested payment template."));
        run("bob /trademail open 1");
        place("bob", Material.EMERALD, 1, 28);
        run("bob close");
        // The draft now holds 2 emeralds and matches.
        assertTrue(run("console trademail admin complete 1").contains("Trade 1 was force-completed."));
        assertTrue(run("console trademail admin complete 1").contains("Only pending trades can be force-completed."));
        // alice claims the 2 paid emeralds on top of the 2 template ones, for 4.
        run("alice /trademail open 1", "alice click 49");
        assertEquals(4, count("alice", Material.EMERALD));
    }

    @Test
    void adminReloadAppliesAChangedConfigAndReschedulesTheSweep() throws Exception {
        start(null);
        // The new file sets pending days to 0, a 20-tick sweep and a new compose title, so reload
        // must read the file again.
        Files.writeString(new File(dataFolder, "config.yml").toPath(),
                "expiry:\n  pending-days: 0\n  cleanup-interval-ticks: 20\ngui:\n  compose-title: Mailbox\n");
        assertTrue(run("console trademail admin reload").contains("[console] [TradeMail] TradeMail config reloaded."));
        // This compose is never sent, so the trade below is still number 1.
        assertTrue(run("alice /trademail send bob", "alice look").contains("[alice] open: Mailbox"));
        sendTrade("alice", "bob");
        // Twenty ticks now reach the rescheduled sweep.
        run("tick 20");
        assertTrue(state(1).contains("(Expired Pending)"));
    }

    @Test
    void adminSubcommandsNeedThePermission() throws Exception {
        start(null);
        sendTrade("alice", "bob");
        // Each subcommand, with or without a trade number, is refused to a non-op.
        for (String subcommand : new String[] {"list", "inspect 1", "cancel 1", "refund 1", "expire 1", "complete 1", "reload"}) {
            assertTrue(run("bob /trademail admin " + subcommand)
                    .contains("You do not have permission to use TradeMail admin commands."), subcommand);
        }
        // Trade 1 is still pending, so the refused cancel, expire and complete changed nothing.
        assertTrue(state(1).contains("(Pending Buyer)"));
        // With permission but no subcommand, the usage line is printed.
        assertTrue(run("op bob", "bob /trademail admin").contains("Usage: /trademail admin <list|"));
    }
}
