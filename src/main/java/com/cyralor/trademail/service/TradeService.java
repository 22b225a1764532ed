/*
 * Runs the TradeMail flow on Bukkit chest GUIs. A seller fills an offer row and an exact payment
 * template, and the trade is stored as pending. The buyer fills a deposit row and then confirms or
 * denies, and each side later claims what the final state gives it. Click, drag and close events
 * come here and are routed by the holder type of the open top inventory, and each handler re-reads
 * the record by id instead of trusting what the view showed. Changes to an existing trade run
 * under a per-id monitor from lockFor and re-read and check the record before writing it. Command
 * methods print paged clickable lists and summaries, and processExpiries moves overdue trades into
 * lost states.
 */
package com.cyralor.trademail.service;

import com.cyralor.trademail.TradeMailPlugin;
import com.cyralor.trademail.config.ConfigManager;
import com.cyralor.trademail.gui.ComposeHolder;
import com.cyralor.trademail.gui.TradeMailHolder;
import com.cyralor.trademail.gui.TradeViewHolder;
import com.cyralor.trademail.model.TradeActorRole;
import com.cyralor.trademail.model.TradeRecord;
import com.cyralor.trademail.model.TradeState;
import com.cyralor.trademail.repository.TradeRepository;
import com.cyralor.trademail.util.InventoryUtil;
import com.cyralor.trademail.util.ItemStackSerialization;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class TradeService {
  /**
   * Six rows of nine slots. The offer, requested and deposit slots are the middle seven columns of
   * the second, third and fourth rows, and the buttons sit in the bottom row.
   */
  public static final int INVENTORY_SIZE = 54;
  /**
   * Send, buyer confirm, seller cancel and claim all share slot 49, the centre of the bottom row.
   * The click handlers decide which one a click means from the holder type, the role and the trade
   * state.
   */
  public static final int SEND_BUTTON_SLOT = 49;
  public static final int CLOSE_BUTTON_SLOT = 45;
  public static final int BUYER_CONFIRM_SLOT = 49;
  public static final int BUYER_DENY_SLOT = 47;
  public static final int SELLER_CANCEL_SLOT = 49;
  public static final int CLAIM_SLOT = 49;

  /**
   * Rendering leaves only these columns free. Every other top slot holds filler or a button, and
   * the click and drag handlers cancel edits outside these rows.
   */
  private static final int[] OFFER_SLOTS = {10, 11, 12, 13, 14, 15, 16};
  private static final int[] REQUESTED_SLOTS = {19, 20, 21, 22, 23, 24, 25};
  private static final int[] DEPOSIT_SLOTS = {28, 29, 30, 31, 32, 33, 34};
  /**
   * Number of trades shown on each chat page by sendTradeList.
   */
  private static final int PAGE_SIZE = 8;
  /**
   * An Instant has no zone, so withZone is needed before the date fields can be formatted. Output
   * uses the server's default zone with minute precision.
   */
  private static final DateTimeFormatter TIME_FORMATTER =
      DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault());

  private final TradeMailPlugin plugin;
  private final ConfigManager configManager;
  private final TradeRepository tradeRepository;
  /**
   * Holds one monitor object per trade id. lockFor creates each one on first use, and entries stay
   * for the life of the service.
   */
  private final Map<Long, Object> tradeLocks = new ConcurrentHashMap<>();

  public TradeService(
      TradeMailPlugin plugin, ConfigManager configManager, TradeRepository tradeRepository) {
    this.plugin = plugin;
    this.configManager = configManager;
    this.tradeRepository = tradeRepository;
  }

  public void openCompose(Player seller, OfflinePlayer buyer, String note) {
    // The check compares UUIDs, so a renamed account still counts as the same player.
    if (seller.getUniqueId().equals(buyer.getUniqueId())) {
      message(seller, NamedTextColor.RED, "You cannot send TradeMail to yourself.");
      return;
    }
    // A player known only by UUID may have no stored name, so the UUID text is used as the display
    // name.
    String buyerName = buyer.getName() == null ? buyer.getUniqueId().toString() : buyer.getName();
    ComposeHolder holder =
        new ComposeHolder(seller.getUniqueId(), buyer.getUniqueId(), buyerName, sanitizeNote(note));
    Inventory inventory =
        Bukkit.createInventory(holder, INVENTORY_SIZE, configManager.settings().gui().composeTitle());
    // The holder is bound before rendering and opening, because submitCompose later reads the rows
    // back through holder.getInventory().
    holder.bind(inventory);
    renderComposeInventory(inventory, buyerName, holder.note());
    seller.openInventory(inventory);
  }

  public void openTradeForPlayer(Player player, long tradeId) {
    Optional<TradeRecord> optionalTrade = tradeRepository.findById(tradeId);
    if (optionalTrade.isEmpty()) {
      message(player, NamedTextColor.RED, tradeLabel(tradeId) + " was not found.");
      return;
    }
    TradeRecord trade = optionalTrade.get();
    // Participation is checked first, so the fallback to BUYER below applies only to a proven
    // participant who is not the seller.
    if (!trade.isParticipant(player.getUniqueId())) {
      message(player, NamedTextColor.RED, "You do not have access to TradeMail " + tradeNumber(tradeId));
      return;
    }
    TradeActorRole role =
        trade.isSeller(player.getUniqueId()) ? TradeActorRole.SELLER : TradeActorRole.BUYER;
    // A false readOnly flag lets the buttons and the deposit row act on the trade.
    openTradeInventory(player, trade, role, false);
  }

  public void openTradeForAdmin(Player player, long tradeId) {
    Optional<TradeRecord> optionalTrade = tradeRepository.findById(tradeId);
    if (optionalTrade.isEmpty()) {
      message(player, NamedTextColor.RED, tradeLabel(tradeId) + " was not found.");
      return;
    }
    // There is no participant check, so an admin can view any trade. Read-only mode hides the
    // action buttons and makes every top-inventory click cancel.
    openTradeInventory(player, optionalTrade.get(), TradeActorRole.ADMIN, true);
  }

  public void handleInventoryClick(InventoryClickEvent event) {
    if (!(event.getWhoClicked() instanceof Player player)) {
      return;
    }
    Inventory topInventory = event.getView().getTopInventory();
    // The holder type alone marks a TradeMail GUI. Events on any other inventory pass through
    // untouched.
    if (!(topInventory.getHolder() instanceof TradeMailHolder holder)) {
      return;
    }
    if (holder instanceof ComposeHolder composeHolder) {
      handleComposeClick(event, player, composeHolder);
      return;
    }
    if (holder instanceof TradeViewHolder tradeHolder) {
      handleTradeClick(event, player, tradeHolder);
    }
  }

  public void handleInventoryDrag(InventoryDragEvent event) {
    Inventory topInventory = event.getView().getTopInventory();
    if (!(topInventory.getHolder() instanceof TradeMailHolder holder)) {
      return;
    }
    if (holder instanceof ComposeHolder) {
      // A drag that touches the top inventory is allowed only if every raw slot it covers, bottom
      // ones included, lies in the offer or requested row. A drag wholly inside the player's own
      // inventory passes.
      if (InventoryUtil.isAnyTopSlot(event.getRawSlots(), topInventory.getSize())
          && !allAllowed(event.getRawSlots(), OFFER_SLOTS, REQUESTED_SLOTS)) {
        event.setCancelled(true);
      }
      return;
    }
    if (holder instanceof TradeViewHolder tradeHolder) {
      // The record is re-read because the view may be stale. A missing trade blocks the drag.
      Optional<TradeRecord> optionalTrade = tradeRepository.findById(tradeHolder.tradeId());
      if (optionalTrade.isEmpty()) {
        event.setCancelled(true);
        return;
      }
      TradeRecord trade = optionalTrade.get();
      // Deposit edits need a non-read-only buyer view of a trade that is pending now, not merely
      // when the view was opened.
      boolean buyerEditable =
          !tradeHolder.readOnly()
              && tradeHolder.role() == TradeActorRole.BUYER
              && trade.state().isPending();
      if (InventoryUtil.isAnyTopSlot(event.getRawSlots(), topInventory.getSize())
          && (!buyerEditable || !allAllowed(event.getRawSlots(), DEPOSIT_SLOTS))) {
        event.setCancelled(true);
      }
    }
  }

  public void handleInventoryClose(InventoryCloseEvent event) {
    if (!(event.getPlayer() instanceof Player player)) {
      return;
    }
    Inventory inventory = event.getInventory();
    if (!(inventory.getHolder() instanceof TradeMailHolder holder)) {
      return;
    }
    if (holder instanceof ComposeHolder composeHolder) {
      // Unsent compose rows hold real items taken from the seller, so closing gives them back.
      // After a send the rows were already emptied.
      if (!composeHolder.sent()) {
        returnComposeItems(player, inventory);
      }
      return;
    }
    // Only a buyer's own view saves a draft. saveBuyerDraft ignores the save unless the trade is
    // still pending, which makes the close after a confirm, deny or claim harmless.
    if (holder instanceof TradeViewHolder tradeHolder
        && !tradeHolder.readOnly()
        && tradeHolder.role() == TradeActorRole.BUYER) {
      saveBuyerDraft(player, tradeHolder.tradeId(), InventoryUtil.getSlotItems(inventory, DEPOSIT_SLOTS));
    }
  }

  public void sendInboxList(Player player, int page) {
    // Both personal lists link each line to the player open command. The admin list links to
    // inspect instead.
    sendTradeList(player, tradeRepository.listInbox(player.getUniqueId()), page, "Inbox", "/trademail open ");
  }

  public void sendSentList(Player player, int page) {
    sendTradeList(player, tradeRepository.listSent(player.getUniqueId()), page, "Sent", "/trademail open ");
  }

  public void sendAdminList(
      CommandSender sender, TradeState stateFilter, String playerFilter, int page) {
    sendTradeList(
        sender,
        tradeRepository.listAll(stateFilter, playerFilter),
        page,
        "Admin List",
        "/trademail admin inspect ");
  }

  public void sendTradeSummary(CommandSender sender, long tradeId) {
    // No access check is made here, so any sender with an id sees the parties' names and UUIDs.
    Optional<TradeRecord> optionalTrade = tradeRepository.findById(tradeId);
    if (optionalTrade.isEmpty()) {
      message(sender, NamedTextColor.RED, tradeLabel(tradeId) + " was not found.");
      return;
    }
    sendTradeSummary(sender, optionalTrade.get());
  }

  public void cancelTrade(Player seller, long tradeId) {
    // The record is re-read inside the lock, so the pending check and the update cannot interleave
    // with a confirm, deny or expiry on the same id.
    synchronized (lockFor(tradeId)) {
      Optional<TradeRecord> optionalTrade = tradeRepository.findById(tradeId);
      if (optionalTrade.isEmpty()) {
        message(seller, NamedTextColor.RED, tradeLabel(tradeId) + " was not found.");
        return;
      }
      TradeRecord trade = optionalTrade.get();
      if (!trade.isSeller(seller.getUniqueId())) {
        message(seller, NamedTextColor.RED, "Only the seller can cancel this TradeMail.");
        return;
      }
      if (!trade.state().isPending()) {
        message(seller, NamedTextColor.RED, "This TradeMail is no longer pending.");
        return;
      }
      // The refund hands the offer back to the seller and the current buyer draft to the buyer.
      // Both become claimable from now.
      TradeRecord updated = toRefundState(trade, TradeState.CANCELLED_CLAIMABLE, System.currentTimeMillis());
      tradeRepository.update(updated);
      tradeRepository.addAuditEntry(
          updated.id(), seller.getUniqueId(), seller.getName(), "seller_cancel", "Seller cancelled before buyer confirmation.");
      message(seller, NamedTextColor.YELLOW, tradeLabel(tradeId) + " was cancelled. Claim your items from the trade.");
      // An offline buyer gets no message here. notifyPlayerJoined lists claimable trades on their
      // next join.
      notifyIfOnline(
          updated.buyerUuid(),
          component(tradeLabel(updated.id()) + " was cancelled by the seller.", NamedTextColor.YELLOW));
    }
  }

  public void denyTrade(Player buyer, long tradeId) {
    synchronized (lockFor(tradeId)) {
      Optional<TradeRecord> optionalTrade = tradeRepository.findById(tradeId);
      if (optionalTrade.isEmpty()) {
        message(buyer, NamedTextColor.RED, tradeLabel(tradeId) + " was not found.");
        return;
      }
      TradeRecord trade = optionalTrade.get();
      if (!trade.isBuyer(buyer.getUniqueId())) {
        message(buyer, NamedTextColor.RED, "Only the buyer can deny this TradeMail.");
        return;
      }
      if (!trade.state().isPending()) {
        message(buyer, NamedTextColor.RED, "This TradeMail is no longer pending.");
        return;
      }
      // Declining differs from cancelling only in the state set. toRefundState assigns the same
      // payloads in both cases.
      TradeRecord updated = toRefundState(trade, TradeState.DECLINED_CLAIMABLE, System.currentTimeMillis());
      tradeRepository.update(updated);
      tradeRepository.addAuditEntry(
          updated.id(), buyer.getUniqueId(), buyer.getName(), "buyer_deny", "Buyer denied the trade.");
      message(buyer, NamedTextColor.YELLOW, tradeLabel(tradeId) + " was denied.");
      notifyIfOnline(
          updated.sellerUuid(),
          component(tradeLabel(updated.id()) + " was denied by the buyer.", NamedTextColor.YELLOW));
    }
  }

  public void adminCancel(CommandSender sender, long tradeId) {
    synchronized (lockFor(tradeId)) {
      Optional<TradeRecord> optionalTrade = tradeRepository.findById(tradeId);
      if (optionalTrade.isEmpty()) {
        message(sender, NamedTextColor.RED, tradeLabel(tradeId) + " was not found.");
        return;
      }
      TradeRecord trade = optionalTrade.get();
      // Unlike cancelTrade there is no participant check, so the console or any admin sender can
      // cancel.
      if (!trade.state().isPending()) {
        message(sender, NamedTextColor.RED, "Admin cancel only applies to pending trades.");
        return;
      }
      TradeRecord updated = toRefundState(trade, TradeState.CANCELLED_CLAIMABLE, System.currentTimeMillis());
      tradeRepository.update(updated);
      // Admin actions record no UUID because the sender may be the console. Only the sender's name
      // is logged.
      tradeRepository.addAuditEntry(
          updated.id(), null, sender.getName(), "admin_cancel", "Admin cancelled pending trade.");
      message(sender, NamedTextColor.GREEN, tradeLabel(tradeId) + " was force-cancelled.");
    }
  }

  /**
   * Applies to any non-expired state, including completed trades, as long as neither side has
   * claimed. The buyer's refund comes from the current draft.
   */
  public void adminRefund(CommandSender sender, long tradeId) {
    synchronized (lockFor(tradeId)) {
      Optional<TradeRecord> optionalTrade = tradeRepository.findById(tradeId);
      if (optionalTrade.isEmpty()) {
        message(sender, NamedTextColor.RED, tradeLabel(tradeId) + " was not found.");
        return;
      }
      TradeRecord trade = optionalTrade.get();
      // Once either side has claimed, items have already left the record, so a refund is refused.
      if (trade.sellerClaimed() || trade.buyerClaimed()) {
        message(sender, NamedTextColor.RED, "Cannot refund a trade after one side has already claimed items.");
        return;
      }
      if (trade.state().isExpired()) {
        message(sender, NamedTextColor.RED, "Expired trades cannot be refunded.");
        return;
      }
      // toCompletedState writes the payment as the draft, so for a completed trade the stored
      // draft equals the payment. Refunding one therefore returns the payment to the buyer and the
      // offer to the seller.
      TradeRecord updated = toRefundState(trade, TradeState.CANCELLED_CLAIMABLE, System.currentTimeMillis());
      tradeRepository.update(updated);
      tradeRepository.addAuditEntry(
          updated.id(), null, sender.getName(), "admin_refund", "Admin forced refunds into claimable state.");
      message(sender, NamedTextColor.GREEN, tradeLabel(tradeId) + " was moved into refund/claim state.");
    }
  }

  /**
   * Expires a pending or claimable trade now, whether or not its expiry time has come.
   */
  public void adminExpire(CommandSender sender, long tradeId) {
    synchronized (lockFor(tradeId)) {
      Optional<TradeRecord> optionalTrade = tradeRepository.findById(tradeId);
      if (optionalTrade.isEmpty()) {
        message(sender, NamedTextColor.RED, tradeLabel(tradeId) + " was not found.");
        return;
      }
      // With force set to true, a pending or claimable trade expires whatever its timers say.
      TradeRecord updated = expireTrade(optionalTrade.get(), System.currentTimeMillis(), true);
      tradeRepository.update(updated);
      tradeRepository.addAuditEntry(updated.id(), null, sender.getName(), "admin_expire", "Admin forced expiry.");
      message(sender, NamedTextColor.GREEN, tradeLabel(tradeId) + " was expired.");
    }
  }

  /**
   * Uses the buyer's current draft: the open deposit row, else the saved draft. The
   * force-complete goes through only if that draft matches the requested payment.
   */
  public void adminComplete(CommandSender sender, long tradeId) {
    synchronized (lockFor(tradeId)) {
      Optional<TradeRecord> optionalTrade = tradeRepository.findById(tradeId);
      if (optionalTrade.isEmpty()) {
        message(sender, NamedTextColor.RED, tradeLabel(tradeId) + " was not found.");
        return;
      }
      TradeRecord trade = optionalTrade.get();
      if (!trade.state().isPending()) {
        message(sender, NamedTextColor.RED, "Only pending trades can be force-completed.");
        return;
      }
      List<ItemStack> requested = ItemStackSerialization.deserializeList(trade.requestedPaymentYaml());
      String draftYaml = currentBuyerDraftYaml(trade);
      List<ItemStack> draft = ItemStackSerialization.deserializeList(draftYaml);
      // The draft is tested against the template with the same matcher a buyer confirm uses.
      if (!InventoryUtil.paymentMatches(requested, draft)) {
        message(sender, NamedTextColor.RED, "Buyer draft does not match the requested payment template.");
        return;
      }
      // The matched draft becomes the payment the seller claims, and the offer goes to the buyer.
      TradeRecord updated = toCompletedState(trade, draftYaml, System.currentTimeMillis());
      tradeRepository.update(updated);
      tradeRepository.addAuditEntry(
          updated.id(), null, sender.getName(), "admin_complete", "Admin force-completed trade from matching buyer draft.");
      message(sender, NamedTextColor.GREEN, tradeLabel(tradeId) + " was force-completed.");
    }
  }

  public void reloadPlugin(CommandSender sender) {
    plugin.reloadPluginState();
    message(sender, NamedTextColor.GREEN, "TradeMail config reloaded.");
  }

  public Optional<OfflinePlayer> resolveTradeTarget(String input) {
    // An exact online name is tried first, then a case-insensitive scan of every player the server
    // has seen. The first name match wins.
    Player online = Bukkit.getPlayerExact(input);
    if (online != null) {
      return Optional.of(online);
    }
    for (OfflinePlayer offlinePlayer : Bukkit.getOfflinePlayers()) {
      String knownName = offlinePlayer.getName();
      if (knownName != null && knownName.equalsIgnoreCase(input)) {
        return Optional.of(offlinePlayer);
      }
    }
    return Optional.empty();
  }

  public void notifyPlayerJoined(Player player) {
    // The inbox keeps trades awaiting review or with something for the buyer to claim, and the
    // sent list keeps trades the seller can claim. Each list is capped by the limit separately, so
    // up to twice the limit lines can print.
    List<TradeRecord> inbox =
        tradeRepository.listInbox(player.getUniqueId()).stream()
            .filter(trade -> trade.state().isPending() || trade.canBuyerClaim())
            .limit(configManager.settings().notifications().joinReminderLimit())
            .toList();
    List<TradeRecord> sent =
        tradeRepository.listSent(player.getUniqueId()).stream()
            .filter(TradeRecord::canSellerClaim)
            .limit(configManager.settings().notifications().joinReminderLimit())
            .toList();
    if (inbox.isEmpty() && sent.isEmpty()) {
      return;
    }
    message(player, NamedTextColor.GOLD, "TradeMail reminders:");
    for (TradeRecord trade : inbox) {
      // Pending trades read "review" and the rest read "claim", but both run the same open
      // command.
      String action = trade.state().isPending() ? "review" : "claim";
      player.sendMessage(clickableTradeLine(trade, "Inbox", action, "/trademail open "));
    }
    for (TradeRecord trade : sent) {
      player.sendMessage(clickableTradeLine(trade, "Sent", "claim", "/trademail open "));
    }
  }

  public void processExpiries() {
    long now = System.currentTimeMillis();
    // findExpirable returns a snapshot taken before any lock, so each record is re-read under its
    // lock. A trade that was claimed or removed in between is handled from its latest state.
    for (TradeRecord record : tradeRepository.findExpirable(now)) {
      synchronized (lockFor(record.id())) {
        Optional<TradeRecord> latestOptional = tradeRepository.findById(record.id());
        if (latestOptional.isEmpty()) {
          continue;
        }
        TradeRecord latest = latestOptional.get();
        // With force set to false, expireTrade returns the same record when nothing is due. The
        // comparison below then skips writing and auditing trades that need no change.
        TradeRecord expired = expireTrade(latest, now, false);
        // A difference in the state, either claimed flag or either claim payload means the expiry
        // changed something.
        if (expired.state() != latest.state()
            || expired.sellerClaimed() != latest.sellerClaimed()
            || expired.buyerClaimed() != latest.buyerClaimed()
            || !safeEquals(expired.sellerClaimYaml(), latest.sellerClaimYaml())
            || !safeEquals(expired.buyerClaimYaml(), latest.buyerClaimYaml())) {
          tradeRepository.update(expired);
          tradeRepository.addAuditEntry(expired.id(), null, "system", "expiry", "Automatic expiry cleanup.");
        }
      }
    }
  }

  public void closeOpenComposeSessions() {
    // Hands back items from any unsent compose view still open, without closing it. The rows are
    // emptied, so a later close event has nothing left to return a second time.
    for (Player player : Bukkit.getOnlinePlayers()) {
      Inventory topInventory = player.getOpenInventory().getTopInventory();
      if (topInventory.getHolder() instanceof ComposeHolder composeHolder && !composeHolder.sent()) {
        returnComposeItems(player, topInventory);
      }
    }
  }

  private void handleComposeClick(
      InventoryClickEvent event, Player player, ComposeHolder holder) {
    // A click outside any inventory window has no clicked inventory and is left to the server.
    if (event.getClickedInventory() == null) {
      return;
    }
    // Raw slots 0 to 53 belong to the top inventory, so a click in the player's own inventory
    // never matches these button slots.
    if (event.getRawSlot() == SEND_BUTTON_SLOT) {
      event.setCancelled(true);
      submitCompose(player, holder);
      return;
    }
    if (event.getRawSlot() == CLOSE_BUTTON_SLOT) {
      event.setCancelled(true);
      player.closeInventory();
      return;
    }
    // In the top inventory only the offer and requested rows accept items, and filler and info
    // slots are locked.
    if (event.getClickedInventory().equals(event.getView().getTopInventory())) {
      if (!InventoryUtil.isAllowedSlot(event.getRawSlot(), OFFER_SLOTS)
          && !InventoryUtil.isAllowedSlot(event.getRawSlot(), REQUESTED_SLOTS)) {
        event.setCancelled(true);
        return;
      }
      // A plain pickup or place in an allowed slot goes through. Restricted actions could pull
      // from or push into other slots in the same step.
      if (isRestrictedEdit(event)) {
        event.setCancelled(true);
      }
      return;
    }
    // A shift-click from the player's own inventory would let the server choose the receiving row,
    // so it is blocked. Other bottom clicks are free.
    if (event.isShiftClick()) {
      event.setCancelled(true);
    }
  }

  private void handleTradeClick(InventoryClickEvent event, Player player, TradeViewHolder holder) {
    if (event.getClickedInventory() == null) {
      return;
    }
    // Every click re-reads the record, so buttons act on the current state even if the view is
    // stale.
    Optional<TradeRecord> optionalTrade = tradeRepository.findById(holder.tradeId());
    if (optionalTrade.isEmpty()) {
      event.setCancelled(true);
      player.closeInventory();
      message(player, NamedTextColor.RED, "This trade no longer exists.");
      return;
    }
    TradeRecord trade = optionalTrade.get();
    if (event.getClickedInventory().equals(event.getView().getTopInventory())) {
      // The confirm, deny and cancel checks share slots 49 and 47 and are told apart by role. Each
      // one requires a pending trade and a writable view.
      if (event.getRawSlot() == BUYER_CONFIRM_SLOT
          && holder.role() == TradeActorRole.BUYER
          && trade.state().isPending()
          && !holder.readOnly()) {
        event.setCancelled(true);
        // The live top inventory is passed so the deposit is read from the rows as they stand at
        // the moment of confirming.
        confirmTrade(player, trade.id(), event.getView().getTopInventory());
        return;
      }
      if (event.getRawSlot() == BUYER_DENY_SLOT
          && holder.role() == TradeActorRole.BUYER
          && trade.state().isPending()
          && !holder.readOnly()) {
        event.setCancelled(true);
        // denyTrade runs while the view is still open, so the refund reads the live deposit row.
        // The draft save on the close that follows then finds the trade no longer pending.
        denyTrade(player, trade.id());
        player.closeInventory();
        return;
      }
      if (event.getRawSlot() == SELLER_CANCEL_SLOT
          && holder.role() == TradeActorRole.SELLER
          && trade.state().isPending()
          && !holder.readOnly()) {
        event.setCancelled(true);
        cancelTrade(player, trade.id());
        player.closeInventory();
        return;
      }
      // There is no role test here. claimItems decides from the role and the UUID which side, if
      // any, the viewer claims for.
      if (event.getRawSlot() == CLAIM_SLOT
          && trade.state().isClaimable()
          && !holder.readOnly()) {
        event.setCancelled(true);
        claimItems(player, trade.id(), holder.role());
        return;
      }
      // For the buyer's deposit row, a plain click stays uncancelled so the item actually moves.
      if (holder.role() == TradeActorRole.BUYER
          && !holder.readOnly()
          && trade.state().isPending()
          && InventoryUtil.isAllowedSlot(event.getRawSlot(), DEPOSIT_SLOTS)) {
        if (isRestrictedEdit(event)) {
          event.setCancelled(true);
        }
        return;
      }
      // Every other top-inventory click is blocked, including all clicks in admin views.
      event.setCancelled(true);
      return;
    }
    // A double-click here would collect matching items out of the locked rows above as well.
    if (event.isShiftClick() || event.getAction() == InventoryAction.COLLECT_TO_CURSOR) {
      event.setCancelled(true);
    }
  }

  private boolean isRestrictedEdit(InventoryClickEvent event) {
    // Each of these can move items across several slots or between inventories in one step,
    // getting past the single-slot check the caller already made.
    return (event.isShiftClick()
        || event.getClick() == ClickType.NUMBER_KEY
        || event.getClick() == ClickType.DOUBLE_CLICK
        || event.getClick() == ClickType.SWAP_OFFHAND
        || event.getAction() == InventoryAction.COLLECT_TO_CURSOR
        || event.getAction() == InventoryAction.HOTBAR_SWAP
        || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD
        || event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY);
  }

  private void submitCompose(Player seller, ComposeHolder holder) {
    Inventory inventory = holder.getInventory();
    // Both rows are read before anything is cleared. The offer becomes the stored payload, and the
    // requested row serves only as a template.
    List<ItemStack> offerItems = InventoryUtil.getSlotItems(inventory, OFFER_SLOTS);
    List<ItemStack> requestedItems = InventoryUtil.getSlotItems(inventory, REQUESTED_SLOTS);
    // On either failure the compose view stays open with the items in place.
    if (!InventoryUtil.hasItems(offerItems)) {
      message(seller, NamedTextColor.RED, "Add at least one item to the offer area before sending.");
      return;
    }
    if (!InventoryUtil.hasItems(requestedItems)) {
      message(seller, NamedTextColor.RED, "Add the requested payment template before sending.");
      return;
    }
    long now = System.currentTimeMillis();
    // The record is built with id 0, and the id used from here on comes from the record that
    // insert returns. The claim expiry stays null until the trade becomes claimable.
    TradeRecord record =
        new TradeRecord(
            0L,
            seller.getUniqueId(),
            seller.getName(),
            holder.buyerUuid(),
            holder.buyerName(),
            holder.note(),
            TradeState.PENDING_BUYER,
            now,
            now + pendingExpiryMillis(),
            null,
            now,
            ItemStackSerialization.serializeList(offerItems),
            ItemStackSerialization.serializeList(requestedItems),
            null,
            null,
            null,
            false,
            false);
    TradeRecord inserted = tradeRepository.insert(record);
    tradeRepository.addAuditEntry(
        inserted.id(), seller.getUniqueId(), seller.getName(), "create", "Seller created TradeMail.");
    // Marking the holder sent and emptying both rows must happen before closing. closeInventory
    // fires the close handler, which then finds nothing to return, so the stored offer is not
    // handed back.
    holder.markSent();
    InventoryUtil.setSlotItems(inventory, OFFER_SLOTS, List.of());
    InventoryUtil.setSlotItems(inventory, REQUESTED_SLOTS, List.of());
    // The requested items were only a template, so the seller keeps them, and giveOrDrop drops
    // whatever does not fit.
    InventoryUtil.giveOrDrop(seller, requestedItems);
    seller.closeInventory();
    message(seller, NamedTextColor.GREEN, tradeLabel(inserted.id()) + " was sent to " + inserted.buyerName() + ".");
    notifyNewTrade(inserted);
  }

  private void confirmTrade(Player buyer, long tradeId, Inventory inventory) {
    synchronized (lockFor(tradeId)) {
      Optional<TradeRecord> optionalTrade = tradeRepository.findById(tradeId);
      if (optionalTrade.isEmpty()) {
        message(buyer, NamedTextColor.RED, tradeLabel(tradeId) + " was not found.");
        return;
      }
      TradeRecord trade = optionalTrade.get();
      if (!trade.isBuyer(buyer.getUniqueId())) {
        message(buyer, NamedTextColor.RED, "Only the buyer can confirm this TradeMail.");
        return;
      }
      if (!trade.state().isPending()) {
        message(buyer, NamedTextColor.RED, "This TradeMail is no longer pending.");
        return;
      }
      // The deposit items remain in the GUI rows. Once the record is updated they exist only as
      // its serialized payment.
      List<ItemStack> currentDeposit = InventoryUtil.getSlotItems(inventory, DEPOSIT_SLOTS);
      List<ItemStack> requested = ItemStackSerialization.deserializeList(trade.requestedPaymentYaml());
      if (!InventoryUtil.paymentMatches(requested, currentDeposit)) {
        message(buyer, NamedTextColor.RED, "The deposit does not exactly match the requested payment.");
        return;
      }
      // The deposit as placed, not the template, is stored as the draft and as the seller's claim,
      // so the seller receives the exact stacks the buyer put in.
      TradeRecord updated =
          toCompletedState(trade, ItemStackSerialization.serializeList(currentDeposit), System.currentTimeMillis());
      tradeRepository.update(updated);
      tradeRepository.addAuditEntry(
          updated.id(), buyer.getUniqueId(), buyer.getName(), "buyer_confirm", "Buyer confirmed matching payment.");
      message(buyer, NamedTextColor.GREEN, tradeLabel(tradeId) + " is complete. Claim your item from the trade.");
      notifyIfOnline(
          updated.sellerUuid(),
          component(tradeLabel(updated.id()) + " was completed. Claim the payment from the trade.", NamedTextColor.GREEN));
      // Reopening replaces the current view, and its close event calls saveBuyerDraft. The update
      // above already made the trade non-pending, so the draft is not overwritten. The nested lock
      // in that call is the same monitor, and Java monitors are reentrant.
      openTradeForPlayer(buyer, tradeId);
    }
  }

  private void claimItems(Player player, long tradeId, TradeActorRole role) {
    synchronized (lockFor(tradeId)) {
      Optional<TradeRecord> optionalTrade = tradeRepository.findById(tradeId);
      if (optionalTrade.isEmpty()) {
        message(player, NamedTextColor.RED, tradeLabel(tradeId) + " was not found.");
        return;
      }
      TradeRecord trade = optionalTrade.get();
      // The role from the view and the identity from the UUID must agree, so a buyer's view cannot
      // claim the seller's side.
      if (role == TradeActorRole.SELLER && trade.isSeller(player.getUniqueId()) && trade.canSellerClaim()) {
        List<ItemStack> claimItems = ItemStackSerialization.deserializeList(trade.sellerClaimYaml());
        // Space is checked before anything is given, so a claim delivers either all stacks or
        // none.
        if (!InventoryUtil.canFitAll(player, claimItems)) {
          message(player, NamedTextColor.RED, "You need enough free inventory space to claim these items.");
          return;
        }
        InventoryUtil.giveAll(player, claimItems);
        // The claimed flag is written right after the items are given and inside the lock, so a
        // repeat click reads the updated record.
        trade = trade.withSellerClaimed(System.currentTimeMillis());
        tradeRepository.update(trade);
        tradeRepository.addAuditEntry(
            trade.id(), player.getUniqueId(), player.getName(), "seller_claim", "Seller claimed items.");
        message(player, NamedTextColor.GREEN, "Claimed seller items from trade " + tradeNumber(trade.id()));
        openTradeForPlayer(player, trade.id());
        return;
      }
      if (role == TradeActorRole.BUYER && trade.isBuyer(player.getUniqueId()) && trade.canBuyerClaim()) {
        List<ItemStack> claimItems = ItemStackSerialization.deserializeList(trade.buyerClaimYaml());
        if (!InventoryUtil.canFitAll(player, claimItems)) {
          message(player, NamedTextColor.RED, "You need enough free inventory space to claim these items.");
          return;
        }
        InventoryUtil.giveAll(player, claimItems);
        trade = trade.withBuyerClaimed(System.currentTimeMillis());
        tradeRepository.update(trade);
        tradeRepository.addAuditEntry(
            trade.id(), player.getUniqueId(), player.getName(), "buyer_claim", "Buyer claimed items.");
        message(player, NamedTextColor.GREEN, "Claimed buyer items from trade " + tradeNumber(trade.id()));
        openTradeForPlayer(player, trade.id());
        return;
      }
      message(player, NamedTextColor.RED, "There is nothing for you to claim from this trade.");
    }
  }

  private void saveBuyerDraft(Player buyer, long tradeId, List<ItemStack> items) {
    synchronized (lockFor(tradeId)) {
      Optional<TradeRecord> optionalTrade = tradeRepository.findById(tradeId);
      if (optionalTrade.isEmpty()) {
        return;
      }
      TradeRecord trade = optionalTrade.get();
      // Saves happen only for the buyer of a still-pending trade, which turns closes after a
      // confirm, deny, cancel or expiry into no-ops.
      if (!trade.state().isPending() || !trade.isBuyer(buyer.getUniqueId())) {
        return;
      }
      // The whole deposit row replaces whatever draft was saved before.
      TradeRecord updated =
          trade.withBuyerDraft(ItemStackSerialization.serializeList(items), System.currentTimeMillis());
      tradeRepository.update(updated);
    }
  }

  private void returnComposeItems(Player player, Inventory inventory) {
    // Items from both rows are collected, and the rows are cleared before giving, so a repeated
    // call cannot return the same stacks twice.
    List<ItemStack> items = new ArrayList<>();
    items.addAll(InventoryUtil.getSlotItems(inventory, OFFER_SLOTS));
    items.addAll(InventoryUtil.getSlotItems(inventory, REQUESTED_SLOTS));
    InventoryUtil.setSlotItems(inventory, OFFER_SLOTS, List.of());
    InventoryUtil.setSlotItems(inventory, REQUESTED_SLOTS, List.of());
    InventoryUtil.giveOrDrop(player, items);
  }

  private void openTradeInventory(
      Player viewer, TradeRecord trade, TradeActorRole role, boolean readOnly) {
    TradeViewHolder holder = new TradeViewHolder(trade.id(), viewer.getUniqueId(), role, readOnly);
    Inventory inventory =
        Bukkit.createInventory(
            holder, INVENTORY_SIZE, configManager.settings().gui().tradeTitlePrefix() + tradeNumber(trade.id()));
    holder.bind(inventory);
    renderTradeInventory(inventory, trade, role, readOnly);
    viewer.openInventory(inventory);
  }

  private void renderComposeInventory(Inventory inventory, String buyerName, String note) {
    // Filler covers every slot first, then the two editable rows are emptied for the seller.
    fillBackground(inventory);
    InventoryUtil.setSlotItems(inventory, OFFER_SLOTS, List.of());
    InventoryUtil.setSlotItems(inventory, REQUESTED_SLOTS, List.of());
    inventory.setItem(
        4,
        namedItem(
            Material.WRITABLE_BOOK,
            NamedTextColor.GOLD,
            "Compose for " + buyerName,
            List.of(
                "Top row: items you are selling",
                "Middle row: exact payment required",
                "Payment template returns to you on send",
                optionalNoteLore(note))));
    inventory.setItem(
        CLOSE_BUTTON_SLOT,
        namedItem(Material.BARRIER, NamedTextColor.RED, "Close", List.of("Return unsent items to your inventory")));
    inventory.setItem(
        SEND_BUTTON_SLOT,
        namedItem(
            Material.LIME_WOOL,
            NamedTextColor.GREEN,
            "Send TradeMail",
            List.of("Creates trade mail for the selected player")));
  }

  private void renderTradeInventory(
      Inventory inventory, TradeRecord trade, TradeActorRole role, boolean readOnly) {
    fillBackground(inventory);
    // The offer and requested rows are display copies of the stored payloads, and handleTradeClick
    // cancels any edit to them.
    InventoryUtil.setSlotItems(inventory, OFFER_SLOTS, ItemStackSerialization.deserializeList(trade.sellerOfferYaml()));
    InventoryUtil.setSlotItems(
        inventory, REQUESTED_SLOTS, ItemStackSerialization.deserializeList(trade.requestedPaymentYaml()));
    // The bottom row shows the pending draft, the payment of a completed trade, the buyer's refund
    // after a cancel or decline, or nothing once expired. The switch has no default, so adding a
    // TradeState breaks compilation until it is handled here.
    List<ItemStack> bottomItems =
        switch (trade.state()) {
          case PENDING_BUYER -> ItemStackSerialization.deserializeList(trade.buyerDraftYaml());
          case COMPLETED_CLAIMABLE -> ItemStackSerialization.deserializeList(trade.sellerClaimYaml());
          case CANCELLED_CLAIMABLE, DECLINED_CLAIMABLE ->
              ItemStackSerialization.deserializeList(trade.buyerClaimYaml());
          case EXPIRED_PENDING_LOST, EXPIRED_CLAIMABLE_LOST -> List.of();
        };
    InventoryUtil.setSlotItems(inventory, DEPOSIT_SLOTS, bottomItems);

    // Only a trade that became claimable has a claim expiry, so pending trades and expired pending
    // trades show their pending expiry instead.
    inventory.setItem(
        4,
        namedItem(
            Material.NAME_TAG,
            NamedTextColor.GOLD,
            "Status: " + stateLabel(trade.state()),
            List.of(
                "Seller: " + trade.sellerName(),
                "Buyer: " + trade.buyerName(),
                optionalNoteLore(trade.note()),
                "Created: " + formatTime(trade.createdAt()),
                trade.claimExpiryAt() == null
                    ? "Pending expiry: " + formatTime(trade.pendingExpiryAt())
                    : "Claim expiry: " + formatTime(trade.claimExpiryAt()))));
    // The fifth row holds legend icons for the three item rows above.
    inventory.setItem(
        37,
        namedItem(
            Material.CHEST,
            NamedTextColor.YELLOW,
            "Seller Offer",
            List.of("Locked until the trade reaches a claimable state")));
    inventory.setItem(
        38,
        namedItem(
            Material.PAPER,
            NamedTextColor.AQUA,
            "Requested Payment",
            List.of("Buyer must match these items exactly")));
    inventory.setItem(
        39,
        namedItem(
            Material.HOPPER,
            NamedTextColor.GREEN,
            "Buyer Deposit / Seller Claim",
            List.of("Editable only for the buyer while pending")));

    // A read-only view shows a notice at slot 49 and no action buttons, which matches the readOnly
    // checks that cancel every top-inventory click.
    if (readOnly) {
      inventory.setItem(
          CLAIM_SLOT,
          namedItem(
              Material.COMPASS,
              NamedTextColor.GRAY,
              "Read-only Inspect",
              List.of("This view is locked for admin inspection")));
      return;
    }

    // The branch order matches handleTradeClick. Pending trades get role buttons and claimable
    // trades a claim button, while expired trades leave slot 49 as filler.
    if (role == TradeActorRole.BUYER && trade.state().isPending()) {
      inventory.setItem(
          BUYER_DENY_SLOT,
          namedItem(
              Material.BARRIER,
              NamedTextColor.RED,
              "Deny Trade",
              List.of("Moves current escrow into claimable refunds")));
      inventory.setItem(
          BUYER_CONFIRM_SLOT,
          namedItem(
              Material.EMERALD,
              NamedTextColor.GREEN,
              "Confirm Payment",
              List.of("Requires exact item match to the requested template")));
    } else if (role == TradeActorRole.SELLER && trade.state().isPending()) {
      inventory.setItem(
          SELLER_CANCEL_SLOT,
          namedItem(
              Material.BARRIER,
              NamedTextColor.RED,
              "Cancel Trade",
              List.of("Allowed only before buyer confirmation")));
    } else if (trade.state().isClaimable()) {
      // Any role other than seller is treated as buyer here. Admin views never reach this branch
      // because they are read-only.
      boolean canClaim =
          role == TradeActorRole.SELLER ? trade.canSellerClaim() : trade.canBuyerClaim();
      inventory.setItem(
          CLAIM_SLOT,
          namedItem(
              canClaim ? Material.CHEST_MINECART : Material.GRAY_DYE,
              canClaim ? NamedTextColor.GREEN : NamedTextColor.GRAY,
              canClaim ? "Claim Items" : "Nothing To Claim",
              List.of(
                  canClaim
                      ? "Claim to your inventory if space is available"
                      : "This side already claimed or has no items")));
    }
  }

  private void fillBackground(Inventory inventory) {
    // The single-space name gives the panes an effectively blank tooltip.
    ItemStack filler =
        namedItem(Material.GRAY_STAINED_GLASS_PANE, NamedTextColor.DARK_GRAY, " ", List.of());
    for (int slot = 0; slot < inventory.getSize(); slot++) {
      inventory.setItem(slot, filler);
    }
  }

  private ItemStack namedItem(
      Material material, NamedTextColor color, String name, List<String> loreLines) {
    ItemStack itemStack = new ItemStack(material);
    ItemMeta meta = itemStack.getItemMeta();
    // The client renders custom names and lore in italics by default, so italics are switched off
    // explicitly.
    meta.displayName(Component.text(name, color).decoration(TextDecoration.ITALIC, false));
    if (!loreLines.isEmpty()) {
      List<Component> lore = new ArrayList<>();
      for (String line : loreLines) {
        lore.add(Component.text(line, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
      }
      meta.lore(lore);
    }
    // Setting every item flag hides extra tooltip lines such as attributes and enchantments on the
    // GUI icons.
    meta.addItemFlags(ItemFlag.values());
    itemStack.setItemMeta(meta);
    return itemStack;
  }

  private void sendTradeList(
      CommandSender sender,
      List<TradeRecord> inputTrades,
      int requestedPage,
      String label,
      String clickCommandPrefix) {
    // Trades are listed newest transition first. reversed applies to the whole comparator, so ties
    // on lastTransitionAt put the higher id first.
    List<TradeRecord> trades =
        inputTrades.stream()
            .sorted(
                Comparator.comparingLong(TradeRecord::lastTransitionAt)
                    .thenComparingLong(TradeRecord::id)
                    .reversed())
            .toList();
    if (trades.isEmpty()) {
      message(sender, NamedTextColor.YELLOW, label + " is empty.");
      return;
    }
    // For example, 17 trades give a maxPage of 3. A request for page 5 clamps to 3, which shows
    // index 16 only, and a request for page 0 or below clamps to 1.
    int maxPage = Math.max(1, (int) Math.ceil(trades.size() / (double) PAGE_SIZE));
    int page = Math.max(1, Math.min(requestedPage, maxPage));
    message(sender, NamedTextColor.GOLD, label + " page " + page + "/" + maxPage + ":");
    message(
        sender,
        NamedTextColor.GRAY,
        "The first number on each line is the trade number used in commands.");
    int fromIndex = (page - 1) * PAGE_SIZE;
    int toIndex = Math.min(trades.size(), fromIndex + PAGE_SIZE);
    for (TradeRecord trade : trades.subList(fromIndex, toIndex)) {
      sender.sendMessage(clickableTradeLine(trade, label, "open", clickCommandPrefix));
    }
  }

  private Component clickableTradeLine(
      TradeRecord trade, String label, String actionWord, String commandPrefix) {
    // The line shows the claim expiry once one is set, otherwise the pending expiry. Clicking it
    // runs the prefix followed by the trade id.
    String line =
        tradeNumber(trade.id())
            + " ("
            + stateLabel(trade.state())
            + ") "
            + trade.sellerName()
            + " -> "
            + trade.buyerName()
            + " | "
            + (trade.claimExpiryAt() == null
                ? formatTime(trade.pendingExpiryAt())
                : formatTime(trade.claimExpiryAt()));
    return Component.text(line, NamedTextColor.YELLOW)
        .clickEvent(ClickEvent.runCommand(commandPrefix + trade.id()))
        .hoverEvent(
            HoverEvent.showText(
                Component.text(
                    "Click to "
                        + actionWord
                        + " trade "
                        + tradeNumber(trade.id())
                        + (trade.note() == null || trade.note().isBlank()
                            ? ""
                            : "\nMessage: " + trade.note()),
                    NamedTextColor.GREEN)));
  }

  private void sendTradeSummary(CommandSender sender, TradeRecord trade) {
    message(sender, NamedTextColor.GOLD, tradeLabel(trade.id()) + " (" + stateLabel(trade.state()) + ")");
    message(sender, NamedTextColor.GRAY, "Seller: " + trade.sellerName() + " (" + trade.sellerUuid() + ")");
    message(sender, NamedTextColor.GRAY, "Buyer: " + trade.buyerName() + " (" + trade.buyerUuid() + ")");
    // Null and blank notes are skipped in the summary, not printed as empty lines.
    if (trade.note() != null && !trade.note().isBlank()) {
      message(sender, NamedTextColor.GRAY, "Message: " + trade.note());
    }
    message(sender, NamedTextColor.GRAY, "Created: " + formatTime(trade.createdAt()));
    message(sender, NamedTextColor.GRAY, "Pending expiry: " + formatTime(trade.pendingExpiryAt()));
    if (trade.claimExpiryAt() != null) {
      message(sender, NamedTextColor.GRAY, "Claim expiry: " + formatTime(trade.claimExpiryAt()));
    }
    message(sender, NamedTextColor.GRAY, "Seller claim available: " + trade.canSellerClaim());
    message(sender, NamedTextColor.GRAY, "Buyer claim available: " + trade.canBuyerClaim());
  }

  private void notifyNewTrade(TradeRecord trade) {
    // Only an online buyer is told at once. An offline buyer sees the trade later in the join
    // reminders.
    Player buyer = Bukkit.getPlayer(trade.buyerUuid());
    if (buyer == null) {
      return;
    }
    String notePart =
        trade.note() == null || trade.note().isBlank() ? "" : " Message: " + trade.note();
    buyer.sendMessage(
        component("You received TradeMail " + tradeNumber(trade.id()) + " from " + trade.sellerName() + "." + notePart, NamedTextColor.GOLD)
            .append(
                Component.text(" [Open]", NamedTextColor.GREEN)
                    .clickEvent(ClickEvent.runCommand("/trademail open " + trade.id()))
                    .hoverEvent(
                        HoverEvent.showText(
                            Component.text("Open trade " + tradeNumber(trade.id()), NamedTextColor.GREEN)))));
  }

  private void notifyIfOnline(UUID playerUuid, Component message) {
    Player target = Bukkit.getPlayer(playerUuid);
    if (target != null) {
      target.sendMessage(prefix().append(message));
    }
  }

  private TradeRecord toCompletedState(TradeRecord trade, String paymentYaml, long now) {
    // The payment goes in both positions where toRefundState passes the draft and the seller's
    // share, and the offer where it passes the buyer's share. So the seller claims the payment,
    // the buyer claims the offer, and the draft equals the payment.
    return trade.withState(
        TradeState.COMPLETED_CLAIMABLE,
        now + claimExpiryMillis(),
        now,
        paymentYaml,
        paymentYaml,
        trade.sellerOfferYaml(),
        false,
        false);
  }

  /**
   * The buyer's refund is the current draft, and the seller gets the offer back. The draft is
   * kept, so a later admin refund of the claimable trade gives the buyer the same refund. Both
   * claim flags restart at false and a fresh claim window starts from now.
   */
  private TradeRecord toRefundState(TradeRecord trade, TradeState state, long now) {
    // The draft is read before the state changes, because currentBuyerDraftYaml consults the open
    // view only while the trade is still pending.
    String draftYaml = currentBuyerDraftYaml(trade);
    return trade.withState(
        state,
        now + claimExpiryMillis(),
        now,
        draftYaml,
        trade.sellerOfferYaml(),
        draftYaml,
        false,
        false);
  }

  /**
   * While the buyer has this pending trade open, the draft is the deposit row as it is now, since
   * items moved there since the last save are not stored yet. Otherwise it is the saved draft.
   */
  private String currentBuyerDraftYaml(TradeRecord trade) {
    Player buyer = Bukkit.getPlayer(trade.buyerUuid());
    // The live row is used only if the online buyer's top view is this trade's own writable buyer
    // view. An admin inspect or a view of another trade falls back to the stored draft.
    if (buyer != null
        && trade.state().isPending()
        && buyer.getOpenInventory().getTopInventory().getHolder() instanceof TradeViewHolder holder
        && holder.tradeId() == trade.id()
        && holder.role() == TradeActorRole.BUYER
        && !holder.readOnly()) {
      return ItemStackSerialization.serializeList(InventoryUtil.getSlotItems(holder.getInventory(), DEPOSIT_SLOTS));
    }
    return trade.buyerDraftYaml();
  }

  /**
   * Returns the same record when nothing is due, which lets callers detect a no-op; force treats
   * every pending or claimable trade as due. An expired pending trade clears every payload and
   * flag. An expired claim keeps its claim expiry and claimed flags but drops both claim payloads,
   * so anything unclaimed is lost.
   */
  private TradeRecord expireTrade(TradeRecord trade, long now, boolean force) {
    // The comparison is inclusive: with pendingExpiryAt equal to now, a pending trade is already
    // due.
    if (trade.state() == TradeState.PENDING_BUYER && (force || trade.pendingExpiryAt() <= now)) {
      return trade.withState(TradeState.EXPIRED_PENDING_LOST, null, now, null, null, null, false, false);
    }
    if (trade.state().isClaimable()
        && (force || trade.claimExpiryAt() != null && trade.claimExpiryAt() <= now)) {
      // The buyer draft is carried over unchanged into the expired record.
      return trade.withState(
          TradeState.EXPIRED_CLAIMABLE_LOST,
          trade.claimExpiryAt(),
          now,
          trade.buyerDraftYaml(),
          null,
          null,
          trade.sellerClaimed(),
          trade.buyerClaimed());
    }
    return trade;
  }

  private long pendingExpiryMillis() {
    // The long literals force long multiplication, so large day counts cannot overflow int. For
    // example, 7 days gives 604800000 ms.
    return configManager.settings().expiry().pendingDays() * 24L * 60L * 60L * 1000L;
  }

  private long claimExpiryMillis() {
    return configManager.settings().expiry().claimDays() * 24L * 60L * 60L * 1000L;
  }

  private Object lockFor(long tradeId) {
    // computeIfAbsent on a ConcurrentHashMap is atomic, so two threads asking for the same id get
    // the same monitor.
    return tradeLocks.computeIfAbsent(tradeId, ignored -> new Object());
  }

  private String stateLabel(TradeState state) {
    return switch (state) {
      case PENDING_BUYER -> "Pending Buyer";
      case COMPLETED_CLAIMABLE -> "Completed";
      case CANCELLED_CLAIMABLE -> "Cancelled";
      case DECLINED_CLAIMABLE -> "Declined";
      case EXPIRED_PENDING_LOST -> "Expired Pending";
      case EXPIRED_CLAIMABLE_LOST -> "Expired Claim";
    };
  }

  private String optionalNoteLore(String note) {
    // Null and blank notes both render as "Message: none".
    return note == null || note.isBlank() ? "Message: none" : "Message: " + note;
  }

  private String tradeNumber(long tradeId) {
    return Long.toString(tradeId);
  }

  private String tradeLabel(long tradeId) {
    return "Trade " + tradeNumber(tradeId);
  }

  private static String sanitizeNote(String input) {
    if (input == null) {
      return "";
    }
    // Leading and trailing whitespace is trimmed and inner runs collapse to one space, so "  pay
    // me\nsoon " becomes "pay me soon". Anything longer than 120 characters keeps only its first
    // 120.
    String sanitized = input.trim().replaceAll("\\s+", " ");
    return sanitized.length() <= 120 ? sanitized : sanitized.substring(0, 120);
  }

  private String formatTime(long epochMillis) {
    return TIME_FORMATTER.format(Instant.ofEpochMilli(epochMillis));
  }

  private void message(CommandSender sender, NamedTextColor color, String message) {
    // Every player-facing message built here starts with the gold [TradeMail] prefix.
    sender.sendMessage(prefix().append(Component.text(message, color)));
  }

  private Component component(String message, NamedTextColor color) {
    return Component.text(message, color);
  }

  private Component prefix() {
    return Component.text("[TradeMail] ", NamedTextColor.GOLD);
  }

  private static boolean allAllowed(Iterable<Integer> rawSlots, int[]... allowedSets) {
    // A raw slot passes if any of the given sets contains it, and every slot must pass. With the
    // offer and requested rows, {10, 20} passes and {10, 40} fails at 40, while an empty drag
    // passes.
    for (int rawSlot : rawSlots) {
      boolean allowed = false;
      for (int[] allowedSet : allowedSets) {
        if (InventoryUtil.isAllowedSlot(rawSlot, allowedSet)) {
          allowed = true;
          break;
        }
      }
      if (!allowed) {
        return false;
      }
    }
    return true;
  }

  private static boolean safeEquals(String left, String right) {
    // Two nulls count as equal, and a null against a non-null string does not.
    if (left == null) {
      return right == null;
    }
    return left.equals(right);
  }
}
