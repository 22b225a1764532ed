/*
 * Parses /trademail input and hands each action to the trade service, which does the lookups,
 * checks and messaging. Player-only subcommands reject the console before checking arguments, and
 * everything under admin requires the trademail.admin permission before handleAdmin runs. Trade
 * numbers and page numbers go through lenient parsers that never throw: a bad trade number becomes
 * -1 and a bad page becomes 1, and the service deals with those values. Tab completion offers
 * subcommands, online player names and admin list filters, matched by case-insensitive prefix.
 */
package com.cyralor.trademail.command;

import com.cyralor.trademail.model.TradeState;
import com.cyralor.trademail.service.TradeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class TradeMailCommand implements CommandExecutor, TabCompleter {
    private final TradeService tradeService;

    public TradeMailCommand(TradeService tradeService) {
        this.tradeService = tradeService;
    }

    /**
     * Every branch returns true, so Bukkit never prints the plugin.yml usage text; bad input gets
     * this class's own usage or help messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Subcommands match regardless of case, so SEND and Send both reach the send branch.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "send" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("Only players can send TradeMail.");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage("Usage: /trademail send <player> [message]");
                    return true;
                }
                // The target may be offline: resolution succeeds for players who are online or
                // have joined before, and an empty result stops the send before any compose GUI
                // opens.
                Optional<OfflinePlayer> target = tradeService.resolveTradeTarget(args[1]);
                if (target.isEmpty()) {
                    sender.sendMessage("Target player not found. They must be online or have joined before.");
                    return true;
                }
                // Everything after the player name is rejoined with single spaces as the note. For
                // example, /trademail send Alex two diamonds gives the note "two diamonds", and
                // with no extra words the note is empty.
                String note = args.length >= 3 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : "";
                tradeService.openCompose(player, target.get(), note);
                return true;
            }
            case "inbox" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("Only players have a TradeMail inbox.");
                    return true;
                }
                // The page is the second word and defaults to 1 when it is absent or not a number.
                tradeService.sendInboxList(player, parsePage(args, 1));
                return true;
            }
            case "sent" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("Only players have sent TradeMail.");
                    return true;
                }
                tradeService.sendSentList(player, parsePage(args, 1));
                return true;
            }
            case "open" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("Only players can open TradeMail GUIs.");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage("Usage: /trademail open <number>");
                    sender.sendMessage("Use the trade number shown in /trademail sent.");
                    return true;
                }
                // An unparsable number reaches the service as -1 rather than being rejected here.
                tradeService.openTradeForPlayer(player, parseTradeId(args[1]));
                return true;
            }
            case "cancel" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("Only players can cancel TradeMail.");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage("Usage: /trademail cancel <number>");
                    sender.sendMessage("Use the trade number shown in /trademail sent.");
                    return true;
                }
                tradeService.cancelTrade(player, parseTradeId(args[1]));
                return true;
            }
            case "deny" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("Only players can deny TradeMail.");
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage("Usage: /trademail deny <number>");
                    sender.sendMessage("Use the trade number shown in /trademail sent.");
                    return true;
                }
                tradeService.denyTrade(player, parseTradeId(args[1]));
                return true;
            }
            case "admin" -> {
                // The permission check comes before the admin argument count check, so a sender
                // without the permission never sees admin usage text.
                if (!sender.hasPermission("trademail.admin")) {
                    sender.sendMessage("You do not have permission to use TradeMail admin commands.");
                    return true;
                }
                return handleAdmin(sender, args);
            }
            default -> {
                sendHelp(sender);
                return true;
            }
        }
    }

    /**
     * Runs only after the permission check in onCommand; args[1] is the admin action and args[2]
     * onward are its arguments.
     */
    private boolean handleAdmin(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("Usage: /trademail admin <list|inspect|cancel|refund|expire|complete|reload> ...");
            return true;
        }

        String subcommand = args[1].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "list" -> {
                // A null filter means no filtering by state or by player, and the page defaults to
                // 1.
                TradeState stateFilter = null;
                String playerFilter = null;
                int page = 1;
                // The third argument is a state name if it parses as one, otherwise a player name
                if (args.length >= 3 && !"all".equalsIgnoreCase(args[2])) {
                    try {
                        // State names match case-insensitively because the word is upper-cased
                        // before the enum lookup.
                        stateFilter = TradeState.valueOf(args[2].toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException ignored) {
                        playerFilter = args[2];
                    }
                }
                // Where the fourth word goes depends on the third. After a state or "all" it is
                // the player; after a player name it is the page. For example, admin list Alex 3
                // gives player Alex and page 3, and admin list all Alex 2 gives no state, player
                // Alex and page 2.
                if (args.length >= 4) {
                    if (playerFilter == null) {
                        playerFilter = args[3];
                    } else {
                        page = safeParseInt(args[3], 1);
                    }
                }
                // A fifth word always sets the page and overrides a page taken from the fourth
                // word, so admin list Alex 3 5 shows page 5.
                if (args.length >= 5) {
                    page = safeParseInt(args[4], 1);
                }
                tradeService.sendAdminList(sender, stateFilter, playerFilter, page);
                return true;
            }
            case "inspect" -> {
                if (args.length < 3) {
                    sender.sendMessage("Usage: /trademail admin inspect <number>");
                    sender.sendMessage("Use the trade number shown in /trademail sent or /trademail admin list.");
                    return true;
                }
                long tradeId = parseTradeId(args[2]);
                // Every sender gets the text summary, but only a player also gets the inspection
                // GUI, so the console sees just the summary.
                tradeService.sendTradeSummary(sender, tradeId);
                if (sender instanceof Player player) {
                    tradeService.openTradeForAdmin(player, tradeId);
                }
                return true;
            }
            case "cancel" -> {
                if (args.length < 3) {
                    sender.sendMessage("Usage: /trademail admin cancel <number>");
                    sender.sendMessage("Use the trade number shown in /trademail sent or /trademail admin list.");
                    return true;
                }
                tradeService.adminCancel(sender, parseTradeId(args[2]));
                return true;
            }
            case "refund" -> {
                if (args.length < 3) {
                    sender.sendMessage("Usage: /trademail admin refund <number>");
                    sender.sendMessage("Use the trade number shown in /trademail sent or /trademail admin list.");
                    return true;
                }
                tradeService.adminRefund(sender, parseTradeId(args[2]));
                return true;
            }
            case "expire" -> {
                if (args.length < 3) {
                    sender.sendMessage("Usage: /trademail admin expire <number>");
                    sender.sendMessage("Use the trade number shown in /trademail sent or /trademail admin list.");
                    return true;
                }
                tradeService.adminExpire(sender, parseTradeId(args[2]));
                return true;
            }
            case "complete" -> {
                if (args.length < 3) {
                    sender.sendMessage("Usage: /trademail admin complete <number>");
                    sender.sendMessage("Use the trade number shown in /trademail sent or /trademail admin list.");
                    return true;
                }
                tradeService.adminComplete(sender, parseTradeId(args[2]));
                return true;
            }
            case "reload" -> {
                // Reload takes no further arguments, and any extra words are ignored.
                tradeService.reloadPlugin(sender);
                return true;
            }
            default -> {
                sender.sendMessage("Unknown admin subcommand.");
                return true;
            }
        }
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage("TradeMail commands:");
        sender.sendMessage("/trademail send <player> [message] - create a new trade for one player");
        sender.sendMessage("/trademail inbox [page] - show trades where you are the buyer");
        sender.sendMessage("/trademail sent [page] - show trades you sent as seller");
        sender.sendMessage("/trademail open <number> - open one trade using the number from /trademail sent");
        sender.sendMessage("/trademail cancel <number> - seller cancels a pending trade from /trademail sent");
        sender.sendMessage("/trademail deny <number> - buyer denies a pending trade using the shown number");
        // Admin lines appear only for senders holding the same permission that gates the admin
        // branch.
        if (sender.hasPermission("trademail.admin")) {
            sender.sendMessage("/trademail admin list [state] [player] [page] - list trades for admin review");
            sender.sendMessage("/trademail admin inspect <number> - inspect one trade by its number");
            sender.sendMessage("/trademail admin cancel <number> - force-cancel a pending trade");
            sender.sendMessage("/trademail admin refund <number> - move a trade into refund state");
            sender.sendMessage("/trademail admin expire <number> - force-expire a trade");
            sender.sendMessage("/trademail admin complete <number> - force-complete a valid trade");
            sender.sendMessage("/trademail admin reload - reload TradeMail config");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // args has length 1 while the first word is being typed, so this position offers
        // subcommand names.
        if (args.length == 1) {
            List<String> values = new ArrayList<>(List.of("send", "inbox", "sent", "open", "cancel", "deny"));
            if (sender.hasPermission("trademail.admin")) {
                values.add("admin");
            }
            return filter(values, args[0]);
        }
        if (args.length == 2 && "send".equalsIgnoreCase(args[0])) {
            // Only online names are suggested, though send also accepts players who have joined
            // before.
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        }
        if (args.length == 2 && "admin".equalsIgnoreCase(args[0]) && sender.hasPermission("trademail.admin")) {
            return filter(List.of("list", "inspect", "cancel", "refund", "expire", "complete", "reload"), args[1]);
        }
        if (args.length == 3 && "admin".equalsIgnoreCase(args[0]) && "list".equalsIgnoreCase(args[1])) {
            List<String> values = new ArrayList<>();
            values.add("all");
            // State suggestions are the enum names in lower case, which the list branch
            // upper-cases again before valueOf.
            for (TradeState state : TradeState.values()) {
                values.add(state.name().toLowerCase(Locale.ROOT));
            }
            return filter(values, args[2]);
        }
        // Any other position gets an empty list rather than null, so no suggestions appear at all.
        return List.of();
    }

    /**
     * Case-insensitive prefix match; an empty token, as when a word has just been started, matches
     * every value.
     */
    private List<String> filter(List<String> input, String token) {
        String lowerToken = token.toLowerCase(Locale.ROOT);
        return input.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowerToken))
                .toList();
    }

    /**
     * A missing argument and non-numeric text both give page 1, while numbers such as 0 or -2 pass
     * through unchanged.
     */
    private static int parsePage(String[] args, int index) {
        if (args.length <= index) {
            return 1;
        }
        return safeParseInt(args[index], 1);
    }

    // Accepts forms like "#12", "12." or "12)" as shown in trade lists; returns -1 when unparsable
    private static long parseTradeId(String input) {
        // Only one leading # and one trailing . or ) are removed, so #12) becomes 12, but 12.)
        // becomes "12." and falls back to -1.
        String sanitized = input.trim()
                .replaceFirst("^#", "")
                .replaceFirst("[\\.)]$", "");
        try {
            return Long.parseLong(sanitized);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * Integer.parseInt also throws NumberFormatException for values outside the int range, so
     * those fall back as well.
     */
    private static int safeParseInt(String input, int fallback) {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }
}
