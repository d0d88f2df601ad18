// Stand-in for Minecraft's network connection: one per joined player, joining the server and that player's client in-process; every payload is encoded with its StreamCodec and decoded on the other side. Also the player's own actions (clicks, keys, commands).
package host;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The in-process connection of one joined player: its server player and handler on one end, its client
 * ({@link Minecraft}) and handler on the other. Sending encodes at once and queues the bytes; {@link #pump()}
 * decodes and hands them to the receivers, and the host pumps at the end of every action and tick.
 *
 * <p>The player's actions ({@link #useOn}, {@link #use}, {@link #attack}, {@link #breakBlock}, keys, clicks,
 * {@link #command}) run as Minecraft runs them: the client half first, then the server half.
 */
public final class Connection {
    /** Most payloads delivered in one pump before it is taken for a loop. */
    private static final int PUMP_LIMIT = 100_000;
    private static final List<Connection> OPEN = new ArrayList<>();
    private static boolean pumping;

    private final Host host;
    private final ServerPlayer player;
    private final Minecraft client;
    private final ServerGamePacketListenerImpl serverEnd;
    private final ClientPacketListener clientEnd;
    private final Deque<Packet> toClient = new ArrayDeque<>();
    private final Deque<Packet> toServer = new ArrayDeque<>();
    private final List<CustomPacketPayload> received = new ArrayList<>();
    private final List<CustomPacketPayload> sentToServer = new ArrayList<>();
    private boolean open = true;

    /** Encoded bytes of one payload on its way. */
    private record Packet(Identifier id, RegistryFriendlyByteBuf buf) {
    }

    Connection(Host host, ServerPlayer player, Minecraft client) {
        this.host = host;
        this.player = player;
        this.client = client;
        this.serverEnd = new ServerGamePacketListenerImpl(this, player);
        this.clientEnd = new ClientPacketListener(this);
        player.connection = serverEnd;
        client.connection = clientEnd;
        OPEN.add(this);
    }

    public ServerPlayer player() {
        return player;
    }

    public Minecraft client() {
        return client;
    }

    public ServerGamePacketListenerImpl serverEnd() {
        return serverEnd;
    }

    public ClientPacketListener clientEnd() {
        return clientEnd;
    }

    public boolean isOpen() {
        return open;
    }

    /** Payloads this player's client received, decoded, in order. */
    public List<CustomPacketPayload> received() {
        return Collections.unmodifiableList(received);
    }

    /** Payloads the server received from this player, decoded, in order. */
    public List<CustomPacketPayload> sentToServer() {
        return Collections.unmodifiableList(sentToServer);
    }

    /** The last payload of a class this client received, or null. */
    public <T extends CustomPacketPayload> @Nullable T lastReceived(Class<T> type) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (type.isInstance(received.get(i))) return type.cast(received.get(i));
        }
        return null;
    }

    /** The client's open screen, or null. */
    public @Nullable Screen screen() {
        return client.gui.screen();
    }

    // ---------- the wire ----------

    /** Server to client: encoded now with the clientbound codec, delivered at the next pump. */
    public void sendToClient(CustomPacketPayload payload) {
        if (open) toClient.add(encode(PayloadTypeRegistry.clientboundPlay(), payload, "clientbound"));
    }

    /** Client to server: encoded now with the serverbound codec, delivered at the next pump. */
    public void sendToServer(CustomPacketPayload payload) {
        if (open) toServer.add(encode(PayloadTypeRegistry.serverboundPlay(), payload, "serverbound"));
    }

    @SuppressWarnings("unchecked")
    private Packet encode(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, CustomPacketPayload payload,
            String direction) {
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registry.codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("payload type " + id + " is not registered " + direction);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        codec.encode(buf, payload);
        return new Packet(id, buf);
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload decode(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, Packet packet) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registry.codec(packet.id());
        CustomPacketPayload payload = codec.decode(packet.buf());
        if (packet.buf().readableBytes() > 0) {
            throw new IllegalStateException("payload " + packet.id() + " left " + packet.buf().readableBytes()
                    + " bytes unread: its codec reads less than it writes");
        }
        return payload;
    }

    /** Delivers every queued payload, both ways, until nothing is left (payloads may answer payloads). */
    public static void pump() {
        if (pumping) return;
        pumping = true;
        try {
            int delivered = 0;
            boolean moved = true;
            while (moved) {
                moved = false;
                for (Connection c : List.copyOf(OPEN)) {
                    while (c.deliverOne()) {
                        moved = true;
                        if (++delivered > PUMP_LIMIT) {
                            throw new IllegalStateException("payloads keep answering each other");
                        }
                    }
                }
            }
        } finally {
            pumping = false;
        }
    }

    @SuppressWarnings("unchecked")
    private boolean deliverOne() {
        Packet packet = toServer.poll();
        if (packet != null) {
            CustomPacketPayload payload = decode(PayloadTypeRegistry.serverboundPlay(), packet);
            sentToServer.add(payload);
            var handler = (ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload>)
                    ServerPlayNetworking.receiver(packet.id());
            MinecraftServer server = host.server();
            if (handler != null) {
                server.receiving(true);
                try {
                    handler.receive(payload, new ServerPlayNetworking.Context(player, server));
                } finally {
                    server.receiving(false);
                }
            }
            server.runTasks();
            return true;
        }
        packet = toClient.poll();
        if (packet != null) {
            CustomPacketPayload payload = decode(PayloadTypeRegistry.clientboundPlay(), packet);
            received.add(payload);
            var handler = (ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload>)
                    ClientPlayNetworking.receiver(packet.id());
            if (handler != null) {
                onClient(() -> {
                    handler.receive(payload, new ClientPlayNetworking.Context(client, client.player));
                    client.runTasks();
                });
            }
            return true;
        }
        return false;
    }

    /** Runs code as this player's client (its Minecraft current), then puts the previous client back. */
    public void onClient(Runnable action) {
        Minecraft previous = Host.currentClient();
        Minecraft.setInstance(client);
        try {
            action.run();
        } finally {
            Minecraft.setInstance(previous != null ? previous : client);
        }
    }

    /** Drops the queues and marks the connection closed (the host fires the disconnect events first). */
    void close() {
        open = false;
        toClient.clear();
        toServer.clear();
        OPEN.remove(this);
        client.connection = null;
        player.disconnect();
    }

    // ---------- the player's actions ----------

    /**
     * A right-click on a block face, as Minecraft's client does it: for the main hand, then the off hand, the
     * block use (client half, then server half); if that did not consume the click and the hand holds an item,
     * the item's use in the air. Returns the server's result of the last step run.
     */
    public InteractionResult useOn(BlockPos pos, Direction face) {
        BlockHitResult hit = hitOn(pos, face);
        InteractionResult last = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            Step block = useItemOnBothSides(hand, hit);
            last = block.server;
            if (block.client.consumesAction()) break;
            if (!player.getItemInHand(hand).isEmpty()) {
                Step item = useBothSides(hand);
                last = item.server;
                if (item.client.consumesAction()) break;
            }
        }
        settle();
        return last;
    }

    /** A right-click on a block face with one hand only (no item use in the air afterwards). */
    public InteractionResult useOn(BlockPos pos, Direction face, InteractionHand hand) {
        InteractionResult result = useItemOnBothSides(hand, hitOn(pos, face)).server;
        settle();
        return result;
    }

    /** A right-click in the air with the main hand, then the off hand if the main hand did nothing. */
    public InteractionResult use() {
        InteractionResult last = InteractionResult.PASS;
        for (InteractionHand hand : InteractionHand.values()) {
            if (player.getItemInHand(hand).isEmpty()) continue;
            Step item = useBothSides(hand);
            last = item.server;
            if (item.client.consumesAction()) break;
        }
        settle();
        return last;
    }

    /** A right-click in the air with one hand. */
    public InteractionResult use(InteractionHand hand) {
        InteractionResult result = useBothSides(hand).server;
        settle();
        return result;
    }

    /**
     * A left-click on a block: AttackBlockCallback on the client (FAIL stops it there), then on the server; PASS
     * on both lets the block feel the hit ({@code BlockState.attack}). Returns the server's callback result.
     */
    public InteractionResult attack(BlockPos pos, Direction face) {
        InteractionResult result = clientHalf(() -> {
            InteractionResult r = AttackBlockCallback.EVENT.invoker().interact(client.player, client.level,
                    InteractionHand.MAIN_HAND, pos, face);
            if (r == InteractionResult.PASS) client.level.getBlockState(pos).attack(client.level, pos, client.player);
            return r;
        });
        if (result != InteractionResult.FAIL) {
            ServerLevel level = player.level();
            result = AttackBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, pos, face);
            if (result == InteractionResult.PASS) level.getBlockState(pos).attack(level, pos, player);
        }
        settle();
        return result;
    }

    /**
     * The player breaks a block on the server: PlayerBlockBreakEvents.BEFORE (any false cancels, then CANCELED),
     * the block's playerWillDestroy, removal, and AFTER. True if the block was broken.
     */
    public boolean breakBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        boolean broken = false;
        if (!state.isAir()) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity)) {
                PlayerBlockBreakEvents.CANCELED.invoker().onBlockBreakCanceled(level, player, pos, state,
                        blockEntity);
            } else {
                BlockState willDestroy = state.getBlock().playerWillDestroy(level, pos, state, player);
                broken = level.removeBlock(pos, false);
                if (broken) {
                    PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, willDestroy,
                            blockEntity);
                }
            }
        }
        settle();
        return broken;
    }

    /** A key press given to the client's open screen; false when no screen took it. */
    public boolean pressKey(int key) {
        return onClientAct(() -> client.pressKey(key));
    }

    public boolean releaseKey(int key) {
        return onClientAct(() -> client.releaseKey(key));
    }

    public boolean typeChar(char ch) {
        return onClientAct(() -> client.typeChar(ch));
    }

    /** A left click at gui-scaled x, y in the open screen. */
    public boolean click(double x, double y) {
        return onClientAct(() -> client.click(x, y));
    }

    public boolean click(double x, double y, int button) {
        return onClientAct(() -> client.click(x, y, button));
    }

    /** Runs a command line (without the slash) as this player through the host's command hook. */
    public int command(String line) {
        Host.CommandLine commands = Host.commands;
        if (commands == null) {
            throw new IllegalStateException("no host is open: opening one sets host.Host.commands");
        }
        int result = commands.run(player, line.startsWith("/") ? line.substring(1) : line);
        settle();
        return result;
    }

    // ---------- the two halves ----------

    /** Client and server results of one step. */
    private record Step(InteractionResult client, InteractionResult server) {
    }

    private Step useItemOnBothSides(InteractionHand hand, BlockHitResult hit) {
        boolean[] callbackFailed = new boolean[1];
        InteractionResult clientResult = clientHalf(() -> {
            InteractionResult r = UseBlockCallback.EVENT.invoker().interact(client.player, client.level, hand, hit);
            callbackFailed[0] = r == InteractionResult.FAIL;
            return r != InteractionResult.PASS ? r : useItemOn(client.player, client.level, hand, hit);
        });
        // A FAIL from a client-side callback keeps the click on the client; anything else reaches the server.
        if (callbackFailed[0]) {
            return new Step(clientResult, clientResult);
        }
        ServerLevel level = player.level();
        InteractionResult serverResult = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (serverResult == InteractionResult.PASS) {
            serverResult = useItemOn(player, level, hand, hit);
        }
        pump();
        return new Step(clientResult, serverResult);
    }

    /** The block use of one hand, as vanilla runs it on either side once the callbacks passed. */
    private static InteractionResult useItemOn(Player p, Level level, InteractionHand hand, BlockHitResult hit) {
        if (p.isSpectator()) return InteractionResult.PASS;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        ItemStack stack = p.getItemInHand(hand);
        boolean holding = !p.getMainHandItem().isEmpty() || !p.getOffhandItem().isEmpty();
        if (!(p.isSecondaryUseActive() && holding)) {
            InteractionResult r = state.useItemOn(stack, level, p, hand, hit);
            if (r.consumesAction()) return r;
            if (r == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(level, p, hit);
                if (empty.consumesAction()) return empty;
            }
        }
        if (stack.isEmpty() || p.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(p, hand, hit);
        if (p.hasInfiniteMaterials()) {
            int count = stack.getCount();
            InteractionResult r = stack.useOn(context);
            stack.setCount(count);
            return r;
        }
        return stack.useOn(context);
    }

    private Step useBothSides(InteractionHand hand) {
        // The client skips an item on cooldown and sends nothing (the cooldowns are shared with the server).
        if (player.getCooldowns().isOnCooldown(player.getItemInHand(hand))) {
            return new Step(InteractionResult.PASS, InteractionResult.PASS);
        }
        InteractionResult clientResult = clientHalf(() -> client.player.getItemInHand(hand)
                .use(client.level, client.player, hand));
        ItemStack stack = player.getItemInHand(hand);
        InteractionResult serverResult = stack.use(player.level(), player, hand);
        if (serverResult instanceof InteractionResult.Success success
                && success.heldItemTransformedTo() != null && success.heldItemTransformedTo() != stack) {
            player.setItemInHand(hand, success.heldItemTransformedTo());
        }
        pump();
        return new Step(clientResult, serverResult);
    }

    /**
     * Runs the client half of an action with this client current. The client player shares the server
     * player's inventory, so whatever the client half changed there is put back afterwards, as the server's
     * inventory sync puts a client's predictions right. Then the payloads it sent go out.
     */
    private InteractionResult clientHalf(Supplier<InteractionResult> action) {
        Inventory inventory = player.getInventory();
        ItemStack[] before = new ItemStack[inventory.getContainerSize()];
        for (int i = 0; i < before.length; i++) before[i] = inventory.getItem(i).copy();
        Minecraft.setInstance(client);
        InteractionResult result = action.get();
        for (int i = 0; i < before.length; i++) {
            ItemStack now = inventory.getItem(i);
            if (now.getCount() != before[i].getCount() || !ItemStack.isSameItemSameComponents(now, before[i])) {
                inventory.setItem(i, before[i]);
            }
        }
        pump();
        return result;
    }

    private boolean onClientAct(Supplier<Boolean> action) {
        Minecraft.setInstance(client);
        boolean handled = action.get();
        settle();
        return handled;
    }

    /** After an action: payloads both ways, then the client's queued tasks (and what they send). */
    private void settle() {
        pump();
        onClient(client::runTasks);
        pump();
    }

    private static BlockHitResult hitOn(BlockPos pos, Direction face) {
        Vec3 at = new Vec3(pos.getX() + 0.5 + face.getStepX() * 0.5, pos.getY() + 0.5 + face.getStepY() * 0.5,
                pos.getZ() + 0.5 + face.getStepZ() * 0.5);
        return new BlockHitResult(at, face, pos, false);
    }

    /** The client level this player sees. */
    public ClientLevel clientLevel() {
        return client.level;
    }
}
