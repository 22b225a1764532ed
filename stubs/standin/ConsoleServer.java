// Stand-in for the Paper server: a console host that loads TradeMail from plugin.yml as a server
// does and runs one line of input at a time (the lines are listed in README.md). It prints every
// message a player or the console receives as "[name] text". Not part of the plugin jar.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class ConsoleServer {
    private final File dataFolder;
    private final PrintStream out;
    private final Server server = new Server();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final CommandSender console = new Console();
    private JavaPlugin plugin;

    public ConsoleServer(File dataFolder, PrintStream out) {
        this.dataFolder = dataFolder;
        this.out = out;
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        ConsoleServer host = new ConsoleServer(new File("plugins/TradeMail"), System.out);
        host.start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = reader.readLine();
        while (line != null && host.execute(line)) {
            line = reader.readLine();
        }
        host.stop();
    }

    /** Reads plugin.yml, creates the plugin's main class with its data folder and enables it. */
    @SuppressWarnings("unchecked")
    public void start() throws IOException, ReflectiveOperationException {
        Bukkit.setServer(server);
        Map<String, Object> description;
        try (InputStream resource = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(resource);
        }
        Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        // Only the command names from plugin.yml are registered here, and their aliases are
        // ignored, whereas Paper registers each declared alias as well, so a line that types an
        // alias gets the unknown-command reply from dispatch.
        plugin.init((String) description.get("name"), dataFolder, commands.keySet());
        plugin.onEnable();
        out.println("[server] " + plugin.getName() + " enabled");
    }

    /**
     * Paper, on disabling a plugin, also cancels the plugin's scheduled tasks and unregisters its
     * listeners; here only onDisable runs, so any task it left running stays in the scheduler.
     */
    public void stop() {
        plugin.onDisable();
        out.println("[server] " + plugin.getName() + " disabled");
    }

    /** Runs one input line; returns false on stop. */
    public boolean execute(String line) {
        String[] words = line.trim().split("\\s+");
        if (line.isBlank() || words[0].startsWith("#")) {
            return true;
        }
        try {
            switch (words[0]) {
                case "stop" -> {
                    return false;
                }
                case "tick" -> {
                    int ticks = Integer.parseInt(words[1]);
                    for (int tick = 0; tick < ticks; tick++) {
                        server.getScheduler().tick();
                    }
                    out.println("[server] " + ticks + " ticks passed");
                }
                case "join" -> join(words[1]);
                // Unlike Paper, which fires a PlayerQuitEvent when a player leaves, a quit here
                // only closes the open view and marks the player offline, so no listener hears of
                // it, while a join does fire PlayerJoinEvent.
                case "quit" -> {
                    Player player = online(words[1]);
                    player.closeInventory();
                    player.setOnline(false);
                    out.println("[server] " + player.getName() + " left");
                }
                case "op" -> {
                    player(words[1]).setOp(true);
                    out.println("[server] " + words[1] + " is an operator");
                }
                case "give" -> {
                    Player player = online(words[1]);
                    ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)),
                            words.length > 3 ? Integer.parseInt(words[3]) : 1);
                    out.println("[server] gave " + player.getName() + " " + describe(item));
                    player.getInventory().addItem(item).values()
                            .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
                }
                case "console" -> dispatch(console, line.trim().substring("console".length()));
                default -> playerLine(online(words[0]), words, line.stripLeading());
            }
        } catch (RuntimeException exception) {
            out.println("[server] error: " + exception);
        }
        return true;
    }

    /** A known player by name, online or not. */
    public Player player(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException(name + " has never joined");
        }
        return player;
    }

    private Player online(String name) {
        Player player = player(name);
        if (!player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void join(String name) {
        Player player = players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                name,
                (location, item) -> out.println("[" + name + "] dropped at feet: " + describe(item)),
                message -> print(name, message)));
        player.setOnline(true);
        server.addPlayer(player);
        out.println("[server] " + player.getName() + " joined");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
    }

    private void playerLine(Player player, String[] words, String line) {
        String action = words.length > 1 ? words[1] : "";
        if (action.startsWith("/")) {
            dispatch(player, line.substring(words[0].length()));
            return;
        }
        switch (action) {
            case "tab" -> tabComplete(player, line.substring(words[0].length()).stripLeading().substring("tab".length()).stripLeading());
            case "click" -> click(player, Integer.parseInt(words[2]),
                    words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "drag" -> drag(player, Arrays.stream(words, 2, words.length).map(Integer::valueOf).toList());
            case "close" -> player.closeInventory();
            case "look" -> look(player);
            default -> out.println("[server] unknown line: " + line.trim());
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = plugin.getCommand(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Text after the command is split on single spaces, so a trailing space asks for a new word. */
    private void tabComplete(Player player, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = plugin.getCommand(words[0].toLowerCase(Locale.ROOT));
        String[] args = words.length > 1 ? Arrays.copyOfRange(words, 1, words.length) : new String[] {""};
        List<String> completions = command == null ? List.of() : command.tabComplete(player, words[0], args);
        out.println("[" + player.getName() + "] completions: " + String.join(" ", completions));
    }

    /** Fires the click; when no listener cancels it, the items move as a server moves them. */
    private void click(Player player, int rawSlot, ClickType click) {
        InventoryView view = player.getOpenInventory();
        Inventory clicked = view.getInventory(rawSlot);
        if (clicked == null) {
            throw new IllegalArgumentException("no slot " + rawSlot + " in the open view");
        }
        int slot = view.convertSlot(rawSlot);
        ItemStack current = clicked.getItem(slot);
        ItemStack cursor = player.getItemOnCursor();
        // The action is chosen more simply than Paper chooses it: a right click counts as a left
        // one rather than giving PICKUP_HALF or PLACE_ONE, and placing onto a similar stack is
        // always PLACE_ALL even when it will not all fit, where Paper reports PLACE_SOME.
        InventoryAction action = switch (click) {
            case SHIFT_LEFT -> current == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case NUMBER_KEY -> InventoryAction.HOTBAR_SWAP;
            case DOUBLE_CLICK -> InventoryAction.COLLECT_TO_CURSOR;
            default -> cursor == null
                    ? current == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL
                    : current == null || current.isSimilar(cursor) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        };
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click, action);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            out.println("[server] " + player.getName() + "'s click on " + rawSlot + " was cancelled");
            return;
        }
        switch (action) {
            case PICKUP_ALL -> {
                player.setItemOnCursor(current);
                clicked.setItem(slot, null);
            }
            case SWAP_WITH_CURSOR -> {
                clicked.setItem(slot, cursor);
                player.setItemOnCursor(current);
            }
            case PLACE_ALL -> {
                int total = cursor.getAmount() + (current == null ? 0 : current.getAmount());
                int placed = Math.min(total, cursor.getMaxStackSize());
                ItemStack stack = cursor.clone();
                stack.setAmount(placed);
                clicked.setItem(slot, stack);
                cursor.setAmount(total - placed);
                player.setItemOnCursor(total > placed ? cursor : null);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
                clicked.setItem(slot, other.addItem(current.clone()).get(0));
            }
            // HOTBAR_SWAP and COLLECT_TO_CURSOR still fire the event, but unlike Paper, no items
            // move when a listener leaves it uncancelled.
            default -> {
            }
        }
    }

    /** Fires the drag; when no listener cancels it, the cursor stack is shared evenly over the slots. */
    private void drag(Player player, List<Integer> rawSlots) {
        ItemStack cursor = player.getItemOnCursor();
        InventoryView view = player.getOpenInventory();
        if (cursor == null || rawSlots.isEmpty() || rawSlots.stream().anyMatch(raw -> view.getInventory(raw) == null)) {
            throw new IllegalArgumentException("a drag needs items on the cursor and slots of the open view");
        }
        InventoryDragEvent event = new InventoryDragEvent(view, new LinkedHashSet<>(rawSlots));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            out.println("[server] " + player.getName() + "'s drag was cancelled");
            return;
        }
        int share = cursor.getAmount() / rawSlots.size();
        for (int rawSlot : rawSlots) {
            Inventory inventory = view.getInventory(rawSlot);
            ItemStack present = inventory.getItem(view.convertSlot(rawSlot));
            if (present != null && !present.isSimilar(cursor)) {
                continue;
            }
            int before = present == null ? 0 : present.getAmount();
            ItemStack stack = cursor.clone();
            stack.setAmount(Math.min(before + share, cursor.getMaxStackSize()));
            inventory.setItem(view.convertSlot(rawSlot), stack);
            cursor.setAmount(cursor.getAmount() - (stack.getAmount() - before));
        }
        player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
    }

    /** Lists the open chest and the player's own slots by raw slot, runs of equal slots together. */
    private void look(Player player) {
        InventoryView view = player.getOpenInventory();
        out.println("[" + player.getName() + "] open: " + view.getTitle());
        lookSlots(player, "chest ", view.getTopInventory(), 0);
        lookSlots(player, "own ", player.getInventory(), view.getTopInventory().getSize());
        if (player.getItemOnCursor() != null) {
            out.println("[" + player.getName() + "] cursor: " + describe(player.getItemOnCursor()));
        }
    }

    private void lookSlots(Player player, String label, Inventory inventory, int rawOffset) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            int last = slot;
            while (item != null && last + 1 < inventory.getSize() && item.equals(inventory.getItem(last + 1))) {
                last++;
            }
            if (item != null) {
                out.println("[" + player.getName() + "] " + label + (rawOffset + slot)
                        + (last > slot ? "-" + (rawOffset + last) : "") + ": " + describe(item));
            }
            slot = last;
        }
    }

    private static String describe(ItemStack item) {
        Component displayName = item.getItemMeta().displayName();
        return item.getType() + " x" + item.getAmount()
                + (displayName == null ? "" : " \"" + PlainTextComponentSerializer.plainText().serialize(displayName) + "\"");
    }

    private void print(String name, Component message) {
        List<String> commands = new ArrayList<>();
        collectClicks(message, commands);
        out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message)
                + (commands.isEmpty() ? "" : " [click: " + String.join(", ", commands) + "]"));
    }

    private static void collectClicks(Component component, List<String> commands) {
        ClickEvent click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.RUN_COMMAND) {
            commands.add(click.value());
        }
        component.children().forEach(child -> collectClicks(child, commands));
    }

    /** The server console: it holds every permission. */
    private final class Console implements CommandSender {
        @Override
        public void sendMessage(String message) {
            print("console", Component.text(message));
        }

        @Override
        public void sendMessage(Component message) {
            print("console", message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
