// Stand-in for Minecraft's Entity: position, velocity, rotation, box collision, riding, synched data and removal, ticked by its level.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** Why an entity left its level. */
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION }

    private final EntityType<?> type;
    private Level level;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean noGravity;
    private boolean shiftKeyDown;
    private boolean invisible;
    private @Nullable RemovalReason removalReason;
    private @Nullable Component customName;
    private @Nullable Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    protected final SynchedEntityData entityData;
    protected final RandomSource random = RandomSource.create();
    public boolean noPhysics;
    public boolean horizontalCollision;
    public boolean hurtMarked;
    public int tickCount;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(ValueInput input);

    protected abstract void addAdditionalSaveData(ValueOutput output);

    public abstract boolean hurtServer(ServerLevel level, DamageSource source, float amount);

    // -- identity -------------------------------------------------------------

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    /** Moves the entity into another level (the caller adds it to that level's entity list). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public @Nullable Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    /** The custom name, or the type's name. */
    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public String getPlainTextName() {
        return getName().getString();
    }

    // -- position and motion ----------------------------------------------------

    public Vec3 position() {
        return new Vec3(getX(), getY(), getZ());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Places the entity and turns it in one go. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(getX(), getY(), getZ());
    }

    public int getBlockX() {
        return (int) Math.floor(getX());
    }

    public int getBlockZ() {
        return (int) Math.floor(getZ());
    }

    public EntityDimensions getDimensions() {
        return type.getDimensions();
    }

    public float getBbWidth() {
        return getDimensions().width();
    }

    public float getBbHeight() {
        return getDimensions().height();
    }

    public float getEyeHeight() {
        return getDimensions().eyeHeight();
    }

    public double getEyeY() {
        return getY() + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    /**
     * partialTick is ignored here, so this gives the current eye position; in Minecraft the
     * position is interpolated between the previous tick's and this tick's so rendering stays
     * smooth.
     */
    public Vec3 getEyePosition(float partialTick) {
        return getEyePosition();
    }

    public AABB getBoundingBox() {
        return getDimensions().makeBoundingBox(getX(), getY(), getZ());
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    /** Adds to the velocity. */
    public void push(double dx, double dy, double dz) {
        setDeltaMovement(getDeltaMovement().add(dx, dy, dz));
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /**
     * Moves by {@code motion}, clipped axis by axis (Y, then X, then Z) against the collision boxes of the blocks
     * around the path. A clipped axis zeroes that part of the velocity; landing sets onGround.
     */
    public void move(MoverType type, Vec3 motion) {
        // Unlike Minecraft's move, this has no step-up onto low ledges, no collision with other
        // entities and no block speed effects, and X is always clipped before Z, where Minecraft
        // takes the larger horizontal part first.
        if (noPhysics) {
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            return;
        }
        AABB box = getBoundingBox();
        List<AABB> walls = blockBoxes(box.expandTowards(motion.x, motion.y, motion.z).inflate(1.0E-7));
        double dy = motion.y;
        for (AABB wall : walls) dy = clipY(wall, box, dy);
        box = box.move(0, dy, 0);
        double dx = motion.x;
        for (AABB wall : walls) dx = clipX(wall, box, dx);
        box = box.move(dx, 0, 0);
        double dz = motion.z;
        for (AABB wall : walls) dz = clipZ(wall, box, dz);
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        boolean hitY = dy != motion.y;
        this.horizontalCollision = dx != motion.x || dz != motion.z;
        this.onGround = hitY && motion.y < 0;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(dx != motion.x ? 0 : v.x, hitY ? 0 : v.y, dz != motion.z ? 0 : v.z);
    }

    /** The world-space collision boxes of the blocks touching {@code area}. */
    private List<AABB> blockBoxes(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        for (int bx = (int) Math.floor(area.minX); bx <= (int) Math.floor(area.maxX); bx++) {
            for (int by = (int) Math.floor(area.minY) - 1; by <= (int) Math.floor(area.maxY); by++) {
                for (int bz = (int) Math.floor(area.minZ); bz <= (int) Math.floor(area.maxZ); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    BlockState state = level.getBlockState(pos);
                    VoxelShape shape = state.getCollisionShape(level, pos);
                    for (AABB b : shape.toAabbs()) boxes.add(b.move(bx, by, bz));
                }
            }
        }
        return boxes;
    }

    private static double clipY(AABB wall, AABB box, double d) {
        if (wall.maxX <= box.minX || wall.minX >= box.maxX || wall.maxZ <= box.minZ || wall.minZ >= box.maxZ) return d;
        if (d > 0 && wall.minY >= box.maxY) return Math.min(d, wall.minY - box.maxY);
        if (d < 0 && wall.maxY <= box.minY) return Math.max(d, wall.maxY - box.minY);
        return d;
    }

    private static double clipX(AABB wall, AABB box, double d) {
        if (wall.maxY <= box.minY || wall.minY >= box.maxY || wall.maxZ <= box.minZ || wall.minZ >= box.maxZ) return d;
        if (d > 0 && wall.minX >= box.maxX) return Math.min(d, wall.minX - box.maxX);
        if (d < 0 && wall.maxX <= box.minX) return Math.max(d, wall.maxX - box.minX);
        return d;
    }

    private static double clipZ(AABB wall, AABB box, double d) {
        if (wall.maxY <= box.minY || wall.minY >= box.maxY || wall.maxX <= box.minX || wall.minX >= box.maxX) return d;
        if (d > 0 && wall.minZ >= box.maxZ) return Math.min(d, wall.minZ - box.maxZ);
        if (d < 0 && wall.maxZ <= box.minZ) return Math.max(d, wall.maxZ - box.minZ);
        return d;
    }

    /** How deep the entity's box reaches into fluid of {@code tag}, 0 when it touches none. */
    public double getFluidHeight(TagKey<Fluid> tag) {
        AABB box = getBoundingBox();
        double height = 0;
        for (int bx = (int) Math.floor(box.minX); bx <= (int) Math.floor(box.maxX); bx++) {
            for (int by = (int) Math.floor(box.minY); by <= (int) Math.floor(box.maxY); by++) {
                for (int bz = (int) Math.floor(box.minZ); bz <= (int) Math.floor(box.maxZ); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    FluidState fluid = level.getFluidState(pos);
                    if (fluid.isEmpty() || !fluid.is(tag)) continue;
                    double top = by + fluid.getHeight(level, pos);
                    if (top > box.minY) height = Math.max(height, top - box.minY);
                }
            }
        }
        return height;
    }

    public boolean isInWater() {
        return getFluidHeight(net.minecraft.tags.FluidTags.WATER) > 0;
    }

    // -- rotation ---------------------------------------------------------------

    public float getYRot() {
        return yRot;
    }

    /**
     * partialTick is ignored, so the current yaw comes back; Minecraft interpolates between the
     * previous tick's yaw and this one.
     */
    public float getYRot(float partialTick) {
        return getYRot();
    }

    public float getXRot() {
        return xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The unit vector the entity faces: yaw 0 looks south (+Z), pitch +90 looks down. */
    public Vec3 getViewVector(float partialTick) {
        // partialTick is ignored and the current rotations are used, where Minecraft interpolates
        // them between ticks.
        double pitch = Math.toRadians(getXRot());
        double yaw = Math.toRadians(getYRot());
        double flat = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * flat, -Math.sin(pitch), Math.cos(yaw) * flat);
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    // -- distances ----------------------------------------------------------------

    public double distanceToSqr(double px, double py, double pz) {
        double dx = getX() - px, dy = getY() - py, dz = getZ() - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.getX(), other.getY(), other.getZ());
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // -- state flags ----------------------------------------------------------------

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    /**
     * Nothing here ever sets this field, so it stays false; in Minecraft invisibility is a flag in
     * the synched data, set with setInvisible and by the invisibility effect.
     */
    public boolean isInvisible() {
        return invisible;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith(@Nullable Entity entity) {
        return false;
    }

    public boolean shouldBeSaved() {
        return !isRemoved() && !isPassenger() && type.canSerialize();
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // Minecraft averages the three edge lengths of the bounding box and also multiplies by a
        // view-distance scale; this stub takes the larger of width and height with no scale.
        double size = Math.max(getBbWidth(), getBbHeight()) * 64.0;
        return distance < size * size;
    }

    // -- ticking and removal ----------------------------------------------------------

    /** Called by the level each tick: counts the tick and runs {@link #tick()}; removed entities are skipped. */
    public void levelTick() {
        if (isRemoved()) return;
        tickCount++;
        if (vehicle != null) {
            if (vehicle.isRemoved()) {
                stopRiding();
            } else {
                vehicle.positionRider(this);
            }
        }
        tick();
    }

    public void tick() {
        baseTick();
    }

    /** The checks every entity makes each tick: here only falling out of the world. */
    public void baseTick() {
        // The limit is fixed at -128 here, while Minecraft takes the level's minimum build height
        // minus 64, so it differs by dimension.
        if (getY() < -128) onBelowWorld();
    }

    protected void onBelowWorld() {
        discard();
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        if (vehicle != null) stopRiding();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    // -- riding -----------------------------------------------------------------------

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public @Nullable Entity getVehicle() {
        return vehicle;
    }

    public boolean startRiding(Entity mount) {
        if (mount == this || mount.isRemoved()) return false;
        if (vehicle != null) stopRiding();
        vehicle = mount;
        mount.addPassenger(this);
        mount.positionRider(this);
        return true;
    }

    public void stopRiding() {
        Entity old = vehicle;
        if (old == null) return;
        vehicle = null;
        old.removePassenger(this);
        if (this instanceof LivingEntity living) {
            setPos(old.getDismountLocationForPassenger(living));
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : List.copyOf(passengers)) passenger.stopRiding();
    }

    protected void addPassenger(Entity passenger) {
        passengers.add(passenger);
    }

    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
    }

    /** Puts a passenger at this entity's position plus its attachment point. */
    protected void positionRider(Entity passenger) {
        Vec3 at = getPassengerAttachmentPoint(passenger, getDimensions(), 1.0F);
        passenger.setPos(getX() + at.x, getY() + at.y, getZ() + at.z);
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0, dimensions.height(), 0);
    }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    // -- interaction ------------------------------------------------------------------

    /** A player right-clicks the entity. */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hitPos) {
        return InteractionResult.PASS;
    }

    public @Nullable ItemStack getPickResult() {
        return null;
    }

    /** Drops {@code stack} as an item entity at the entity's feet. */
    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack.copy());
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // Unlike Minecraft, there is no check for a silent entity, so the sound always plays.
        level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void sendSystemMessage(Component message) {
    }

    // -- saving -----------------------------------------------------------------------

    public void load(ValueInput input) {
        // Reads separate x, y, z, yRot and xRot keys, a UUID string and a literal name, whereas
        // Minecraft's saves hold Pos and Rotation lists, the UUID as an int array and the custom
        // name as a full text component.
        setPos(input.getDoubleOr("x", getX()), input.getDoubleOr("y", getY()), input.getDoubleOr("z", getZ()));
        setYRot(input.getFloatOr("yRot", getYRot()));
        setXRot(input.getFloatOr("xRot", getXRot()));
        input.getString("UUID").ifPresent(s -> this.uuid = UUID.fromString(s));
        input.getString("CustomName").ifPresent(s -> this.customName = Component.literal(s));
        readAdditionalSaveData(input);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getPlainTextName() + " #" + id + " at "
                + String.format("%.2f, %.2f, %.2f", getX(), getY(), getZ()) + "]";
    }
}
