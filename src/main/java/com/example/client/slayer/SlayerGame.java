/*
 * Simulates one level of a grid-based first-person shooter in fixed 1/60-second ticks. The
 * constructor turns the level's character map into per-tile arrays (walls, lava, floor flats,
 * doors, push walls) and a list of Things. It can also copy the player's stats from the previous
 * game. Each call to step reads one Input and advances, in a fixed order, the player, weapons,
 * pickups, hazards, doors, push walls and every Thing. It then refills the events and scores
 * lists, which hold only that tick's output because the next step clears them. The public cast and
 * lineOfSight methods share the same DDA grid walk that hitscan shots and monster sight use.
 */
package com.example.client.slayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The whole game simulation: movement, wall collision, doors, monsters and
 * the level data. Everything that exists in the world is a {@link Thing}.
 */
public final class SlayerGame {
    /**
     * step never takes a variable delta: every timer, speed and cooldown in the class counts in
     * this tick, 60 ticks per simulated second.
     */
    public static final double STEP = 1.0 / 60.0;

    /** Every sound effect the app mixes. */
    public enum Sfx {
        SWORD, CROSSBOW, SHOTGUN, CHAINGUN, LAUNCHER, EMPTY, EXPLODE,
        PICKUP, WEAPON, HEALTH, ARMOR, KEY, DOOR_OPEN, DOOR_CLOSE, LOCKED, SWITCH,
        SECRET, PUSHWALL, PLAYER_HURT, PLAYER_DEATH, LAVA, PUNCH_HIT, BARREL,
        GRUNT_SIGHT, GRUNT_HURT, GRUNT_DEATH,
        BLAZE_SIGHT, BLAZE_SHOOT, BLAZE_HURT, BLAZE_DEATH,
        HOGLIN_SIGHT, HOGLIN_BITE, HOGLIN_HURT, HOGLIN_DEATH,
        GHAST_SIGHT, GHAST_SHOOT, GHAST_HURT, GHAST_DEATH,
        KNIGHT_SIGHT, KNIGHT_SWING, KNIGHT_HURT, KNIGHT_DEATH,
        BOSS_SIGHT, BOSS_SHOOT, BOSS_HURT, BOSS_DEATH,
        MELEE_SWING
    }

    /**
     * One sound request. Positional sounds get their volume from vol(), and event() drops any
     * request at or below 0.02.
     */
    public record Event(Sfx sfx, float volume, float pitch) {
    }

    /**
     * Sounds raised during the latest step only; step clears the list first, so a consumer must
     * read it between calls.
     */
    public final List<Event> events = new ArrayList<>();

    /**
     * Per-doorway state. open moves by 1.8 per second, so a full swing takes about 0.56 s.
     * solidTile already lets things through at 0.85.
     */
    public static final class Door {
        public final int x, y;
        public final boolean horizontal;
        /**
         * 0 means keyless. Values 1..3 index keys[key - 1] and the colour name in openDoor.
         */
        public final int key;
        public final int texture;
        /** 0 closed … 1 open */
        public double open;
        int dir;      // -1 closing, 0 still, 1 opening
        double holdT; // seconds until it auto-closes

        Door(int x, int y, boolean horizontal, int key) {
            this.x = x;
            this.y = y;
            this.horizontal = horizontal;
            this.key = key;
            // Keyless doors use texture 5 and keyed doors 5 + key, so keys 1..3 give 6..8.
            this.texture = key == 0 ? 5 : 5 + key;
        }
    }

    /**
     * A secret wall block. Once used, it slides one tile every 0.45 s in direction (dx, dy), for
     * at most two tiles. It stops early at a wall, a door or the map's outer ring, and after that
     * it never moves again.
     */
    public static final class PushWall {
        public int x, y;
        final int texture;
        /**
         * use() sets exactly one of dx, dy to ±1. moved counts tiles travelled and is capped at 2
         * by pushWalls.
         */
        int dx, dy, moved;
        /**
         * Seconds since the last slide attempt; reset to 0 after every attempt, whether it moved
         * or not.
         */
        double t;
        boolean active;
        boolean done;

        PushWall(int x, int y, int texture) {
            this.x = x;
            this.y = y;
            this.texture = texture;
        }
    }

    /** Monster definitions. */
    public enum Kind {
        /**
         * Columns follow the constructor: sprite base, hp, speed, radius, size, z, pain chance,
         * points, melee range, melee min/max damage, ranged cooldown. A meleeRange of 0 makes
         * BLAZE, GHAST and BOSS ranged-only. GRUNT and HOGLIN have a zero rangedCd, so they only
         * melee. KNIGHT has both.
         */
        GRUNT(0, 30, 2.4, 0.30, 0.9, 0.0, 0.80, 100, 1.0, 6, 14, 0.0),
        BLAZE(6, 70, 1.6, 0.30, 0.85, 0.22, 0.70, 150, 0.0, 0, 0, 1.7),
        HOGLIN(12, 160, 3.8, 0.38, 0.95, 0.0, 0.60, 200, 1.15, 10, 24, 0.0),
        GHAST(18, 380, 1.3, 0.45, 1.15, 0.32, 0.45, 300, 0.0, 0, 0, 2.6),
        KNIGHT(24, 520, 2.2, 0.32, 1.10, 0.0, 0.25, 400, 1.2, 18, 36, 3.2),
        BOSS(30, 2400, 1.2, 0.55, 1.45, 0.25, 0.05, 5000, 0.0, 0, 0, 1.5);

        /**
         * First of six consecutive frames read by Thing.frame: +0/+1 walk, +2 attack, +3 pain, +4
         * dying, +5 corpse. That is why the bases step by 6.
         */
        public final int sprite;
        final double hp, speed, radius; // tiles / second
        public final double size, z;    // world-space render size
        final double pain;              // chance to flinch per hit
        final int points;
        final double meleeRange;        // 0 = no melee
        final int meleeMin, meleeMax;
        /**
         * After a ranged wind-up, monster() sets attackCd to rangedCd times a random factor from
         * 0.8 to 1.3. For GHAST's 2.6 that gives 2.08 to 3.38 s.
         */
        final double rangedCd;          // 0 = no ranged

        Kind(int sprite, double hp, double speed, double radius, double size, double z, double pain, int points,
             double meleeRange, int meleeMin, int meleeMax, double rangedCd) {
            this.sprite = sprite;
            this.hp = hp;
            this.speed = speed;
            this.radius = radius;
            this.size = size;
            this.z = z;
            this.pain = pain;
            this.points = points;
            this.meleeRange = meleeRange;
            this.meleeMin = meleeMin;
            this.meleeMax = meleeMax;
            this.rangedCd = rangedCd;
        }
    }

    /**
     * One class for every world object. type decides which group of fields below matters, and
     * step, damage and the hit tests all dispatch on it. Setting removed marks a Thing for
     * deletion at the end of the step.
     */
    public static final class Thing {
        public final int type;       // MONSTER / ITEM / DECOR / PROJECTILE / FX / BARREL
        public double x, y, z;
        public int sprite;
        public double size;          // distance the texture spans
        public double radius;        // collision, tiles
        public boolean blocking;     // blocks movement
        public boolean bright;       // drawn full-bright

        /**
         * Set instead of deleting, so loops over things stay valid mid-tick. step's removeIf
         * purges them after all updates.
         */
        public boolean removed;

        // monster
        public Kind kind;
        /**
         * Also used by barrels, which spawn with 20.
         */
        double hp;
        boolean alert;
        int state;                   // 0 idle/move, 1 attacking, 2 pain, 3 dying, 4 corpse
        /**
         * Seconds spent in the current state. Every state change resets it to 0, and monster()
         * compares it against the 0.25, 0.35 and 0.6 s thresholds.
         */
        double stateT;
        /**
         * While alert, this counts down each tick, including during pain and attack states. A new
         * attack starts only at or below zero. Spawn sets it to 1–2 s.
         */
        double attackCd;
        /**
         * Unit heading toward where the player was at the last re-aim, and seconds until the next
         * re-aim.
         */
        double dirX, dirY, dirT;
        double walkT;                // animation clock

        // brief hit flash
        public double flashT;

        // item
        public char item;            // pickup char wearing this sprite

        // projectile
        double vx, vy;
        int damage;
        double splash;
        boolean fromPlayer;

        // fx
        double life;
        int fxFirst, fxCount;
        double fxRate;

        Thing(int type, double x, double y, int sprite, double size) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.sprite = sprite;
            this.size = size;
        }

        /**
         * Dying (3) and corpse (4) both count as dead. Non-monsters are never dead, which keeps
         * barrels targetable by the same checks.
         */
        public boolean dead() {
            return type == MONSTER && state >= 3;
        }

        /**
         * Sprite to draw this tick. Walking alternates base and base+1 four times per unit of
         * walkT: walkT 0.3 gives (int) 1.2 % 2 = 1, so base+1. FX frames advance at fxRate per
         * second and hold on the last frame: rate 14, count 2, life 0.1 gives min(1, (int) 1.4) =
         * 1.
         */
        public int frame() {
            if (type == MONSTER) {
                return switch (state) {
                    case 1 -> kind.sprite + 2;
                    case 2 -> kind.sprite + 3;
                    case 3 -> kind.sprite + 4;
                    case 4 -> kind.sprite + 5;
                    default -> kind.sprite + ((int) (walkT * 4) % 2);
                };
            }
            if (type == FX) {
                return fxFirst + Math.min(fxCount - 1, (int) (life * fxRate));
            }
            return sprite;
        }
    }

    /**
     * Every Thing in the level, including pending-removed ones until the end of step. Projectiles,
     * effects and loot drops are appended here during a tick.
     */
    public final List<Thing> things = new ArrayList<>();

    // ── world ───────────────────────────────────────────────────────────────
    public final SlayerLevel level;
    public final int levelIndex;
    public final int w, h;
    /**
     * Changed at run time: push walls move their texture and clear their old tile, and flipExit
     * swaps 9 for 10.
     */
    public final int[] wall;        // tile → texture (-1 = floor)
    public final boolean[] lava;
    public final int[] flat;        // floor flat per tile
    public final Door[] doors;
    /**
     * Set for each tile the player's centre enters in movePlayer; this class never reads it back.
     */
    public final boolean[] seen;
    public final List<PushWall> pushWalls = new ArrayList<>();

    // Thing types
    public static final int MONSTER = 0;
    public static final int ITEM = 1;
    public static final int DECOR = 2;
    public static final int PROJECTILE = 3;
    public static final int FX = 4;
    public static final int BARREL = 5;

    // ── player ──────────────────────────────────────────────────────────────
    public double px, py, pa;
    public int health = 100;
    public int armor = 0;           // armor points
    public int armorClass = 0;      // 0 none, 1 iron, 2 diamond
    /**
     * Indexed by ammo type, as are MAX_AMMO and the values of AMMO_TYPE.
     */
    public final int[] ammo = {50, 0, 0}; // arrows, charges, rockets
    public static final int[] MAX_AMMO = {200, 50, 50};
    /**
     * Weapon indices 0..4 in this order are shared by weapons(), AMMO_TYPE, hasAmmoFor and
     * Input.weapon.
     */
    public final boolean[] owned = {true, true, false, false, false}; // sword, crossbow, shotgun, chaingun, launcher
    public int weapon = 1;
    /**
     * Weapon to swap in once weaponDrop reaches 1, or -1 for none.
     */
    int pendingWeapon = -1;
    /**
     * Weapon drop/raise animation: 0 = normal, 1 = fully lowered. While
     * pending, the old gun slides away and the new one comes up instead of
     * the sprites popping.
     */
    public double weaponDrop;
    /**
     * Seconds until the next shot may fire; weapons() sets it per weapon, e.g. 0.115 for the
     * chaingun, which gives about 8.7 shots per second.
     */
    public double fireCd;
    public double sinceFire = 9;    // seconds since the player last fired
    public int chainToggle;         // chaingun barrel alternation
    public final boolean[] keys = new boolean[3]; // red, blue, gold

    public int kills, totalKills;
    public int items, totalItems;
    public int secrets, totalSecrets;
    public double time;

    // ── feedback ────────────────────────────────────────────────────────────
    public double damageFlash;   // red screen overlay, 0..1
    public double pickupFlash;
    public double muzzleFlash;   // drives the gun sprite kick
    public int faceLook = 0;     // HUD face: -1 left, 0 forward, 1 right
    public double faceOuchT, faceGrinT;
    public double deadT = -1;    // ≥0 once dead
    public double bob;           // walk bob phase
    public String message = "";
    public double messageT;
    public final List<Object[]> scores = new ArrayList<>(); // {points, label}
    public boolean exitReached;

    /**
     * Lava damage comes every 0.5 s of standing on lava. Leaving lava resets the timer to 0.3, so
     * the first hit after stepping in lands 0.2 s later.
     */
    double lavaT;
    public final Random random = new Random();

    /**
     * Tiles are stored row-major at index y * w + x. Wall characters are handled first; every
     * other character goes through the switch, and any unmatched character falls through to
     * spawn(). carry copies health, armor, ammo, owned weapons and the current weapon, but not
     * keys, counters or position.
     */
    public SlayerGame(SlayerLevel level, int levelIndex, SlayerGame carry) {
        this.level = level;
        this.levelIndex = levelIndex;
        w = level.w;
        h = level.h;
        wall = new int[w * h];
        lava = new boolean[w * h];
        flat = new int[w * h];
        doors = new Door[w * h];
        seen = new boolean[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = level.map[y][x];
                int i = y * w + x;
                wall[i] = -1;
                flat[i] = level.floorFlat;
                if (SlayerLevel.isWallChar(c)) {
                    // An 'X' tile gets texture 9, which use() treats as the exit switch.
                    wall[i] = c == 'X' ? 9 : SlayerLevel.wallTexture(c, level.defaultWall);
                    // A '=' tile is an ordinary solid wall until used. Each one adds one to
                    // totalSecrets.
                    if (c == '=') {
                        pushWalls.add(new PushWall(x, y, wall[i]));
                        totalSecrets++;
                    }
                    continue;
                }
                switch (c) {
                    // A digit gives the door's key number ('1' becomes 1); 'D' is keyless. The
                    // neighbour test reads x - 1 and x + 1 without a bounds check, so door
                    // characters need a column on each side.
                    case '1', '2', '3', 'D' -> {
                        // A door spans the doorway; orientation follows the walls.
                        boolean wallsEW = SlayerLevel.isWallChar(level.map[y][x - 1])
                                && SlayerLevel.isWallChar(level.map[y][x + 1]);
                        // horizontal is true when walls lie east and west. cast then hits the door
                        // on the line y + 0.5, and a vertical door on x + 0.5.
                        doors[i] = new Door(x, y, wallsEW, c == 'D' ? 0 : c - '0');
                    }
                    case '@' -> {
                        px = x + 0.5;
                        py = y + 0.5;
                        pa = 0;
                    }
                    // Lava tiles also get floor flat 4, and hazards() hurts the player standing on
                    // them.
                    case '~' -> {
                        lava[i] = true;
                        flat[i] = 4;
                    }
                    case ';' -> flat[i] = 6;
                    case ':' -> flat[i] = 5;
                    default -> spawn(c, x + 0.5, y + 0.5);
                }
            }
        }
        if (carry != null) { // carry the player's stats over from the previous level
            health = carry.health;
            armor = carry.armor;
            armorClass = carry.armorClass;
            // Copied element by element, so the new game does not share these arrays with carry.
            System.arraycopy(carry.ammo, 0, ammo, 0, 3);
            System.arraycopy(carry.owned, 0, owned, 0, 5);
            weapon = carry.weapon;
        }
    }

    /**
     * Maps a level character to a Thing: monster letters first, then pickups, then decor and
     * barrels; any other character spawns nothing. Only monsters add to totalKills. Only 'a', 'A',
     * 'v', 'V' and 't' add to totalItems.
     */
    private void spawn(char c, double x, double y) {
        Kind kind = switch (c) {
            case 'z' -> Kind.GRUNT;
            case 'i' -> Kind.BLAZE;
            case 'h' -> Kind.HOGLIN;
            case 'g' -> Kind.GHAST;
            case 'w' -> Kind.KNIGHT;
            case 'W' -> Kind.BOSS;
            default -> null;
        };
        if (kind != null) {
            Thing t = new Thing(MONSTER, x, y, kind.sprite, kind.size);
            t.kind = kind;
            t.hp = kind.hp;
            t.radius = kind.radius;
            t.z = kind.z;
            t.blocking = true;
            // A random 1–2 s start, so monsters that wake together do not all strike on the same
            // tick.
            t.attackCd = 1 + random.nextDouble();
            things.add(t);
            totalKills++;
            return;
        }
        int itemSprite = switch (c) {
            case '+' -> 41;
            case 's' -> 42;
            case 'r' -> 53;
            case '$' -> 46;
            case '%' -> 48;
            case '&' -> 47;
            case '^' -> 49;
            case '!' -> 44;
            case '?' -> 45;
            case 'v' -> 38;
            case 'V' -> 39;
            case 'a' -> 36;
            case 'A' -> 37;
            case 't' -> 40;
            default -> -1;
        };
        if (itemSprite >= 0) {
            Thing t = new Thing(ITEM, x, y, itemSprite, 0.55);
            t.item = c;
            t.radius = 0.4;
            // The same five characters that pickups() counts toward items. Keys, ammo and weapons
            // are not tallied.
            if ("aAvVt".indexOf(c) >= 0) {
                totalItems++;
            }
            things.add(t);
            return;
        }
        // Only 'p' and the barrel 'e' block movement. The barrel's 20 hp makes it explode through
        // damage() when shot.
        switch (c) {
            case 'p' -> {
                Thing t = new Thing(DECOR, x, y, 61, 1.0);
                t.blocking = true;
                t.radius = 0.30;
                t.bright = true;
                things.add(t);
            }
            case 'l' -> {
                Thing t = new Thing(DECOR, x, y, 60, 0.6);
                t.z = 0.42;
                t.bright = true;
                things.add(t);
            }
            case 'c' -> {
                Thing t = new Thing(DECOR, x, y, 63, 0.9);
                t.z = 0.12;
                things.add(t);
            }
            case 'o' -> things.add(new Thing(DECOR, x, y, 62, 0.6));
            case 'e' -> {
                Thing t = new Thing(BARREL, x, y, 43, 0.6);
                t.blocking = true;
                t.radius = 0.3;
                t.hp = 20;
                things.add(t);
            }
            default -> { }
        }
    }

    // ── input ───────────────────────────────────────────────────────────────
    public static final class Input {
        public double forward;   // -1..1
        public double strafe;    // -1..1
        public double turn;      // radians this frame
        public boolean fire, use, run;
        public int weapon = -1;  // 0..4, switch
    }

    // ── simulation ──────────────────────────────────────────────────────────
    public void step(Input in) {
        // Cleared first so both lists hold only this tick's output when step returns.
        events.clear();
        scores.clear();
        double dt = STEP;
        time += dt;
        messageT = Math.max(0, messageT - dt);
        // Decay rates per second: damageFlash falls 1.6, so a full flash fades in 0.625 s.
        // muzzleFlash falls 12, so it lasts about five ticks.
        damageFlash = Math.max(0, damageFlash - dt * 1.6);
        pickupFlash = Math.max(0, pickupFlash - dt * 2.5);
        muzzleFlash = Math.max(0, muzzleFlash - dt * 12);
        faceOuchT = Math.max(0, faceOuchT - dt);
        faceGrinT = Math.max(0, faceGrinT - dt);
        sinceFire += dt;
        fireCd = Math.max(0, fireCd - dt);

        // Once the player is dead, input is ignored, but doors, push walls and all Things keep
        // running.
        if (deadT >= 0) {
            deadT += dt;
        } else {
            movePlayer(in, dt);
            if (in.use) {
                use();
            }
            weapons(in, dt);
            pickups();
            hazards(dt);
        }
        doors(dt);
        pushWalls(dt);
        // An index loop that re-reads size. Things appended by monster or projectile updates are
        // updated in this same tick, and a for-each would throw on the change.
        for (int i = 0; i < things.size(); i++) {
            Thing t = things.get(i);
            switch (t.type) {
                case MONSTER -> monster(t, dt);
                case PROJECTILE -> projectile(t, dt);
                case FX -> {
                    t.life += dt;
                    // Removed once its last frame's time is up: count 2 at rate 14 lives 2 / 14 ≈
                    // 0.143 s.
                    if (t.life * t.fxRate >= t.fxCount) {
                        t.removed = true;
                    }
                }
                default -> { }
            }
        }
        things.removeIf(t -> t.removed);
    }

    // ── movement + collision ────────────────────────────────────────────────
    private void movePlayer(Input in, double dt) {
        pa += in.turn;
        double speed = in.run ? 4.4 : 2.6;
        double cos = Math.cos(pa), sin = Math.sin(pa);
        double mx = (cos * in.forward - sin * in.strafe) * speed * dt;
        double my = (sin * in.forward + cos * in.strafe) * speed * dt;
        double moving = Math.hypot(in.forward, in.strafe);
        if (moving > 0.01) {
            bob += dt * (in.run ? 9.0 : 6.0);
        }
        tryMove(mx, my);
        int tile = tile(px, py);
        if (tile >= 0) {
            seen[tile] = true;
        }
    }

    /**
     * Each axis is tried separately with radius 0.24, so a blocked axis does not cancel movement
     * along the other, and the player slides along walls.
     */
    private void tryMove(double mx, double my) {
        double r = 0.24;
        if (!blockedForPlayer(px + mx, py, r)) {
            px += mx;
        }
        if (!blockedForPlayer(px, py + my, r)) {
            py += my;
        }
    }

    /**
     * A Thing blocks only if the new point is no farther from it than the current one. A player
     * already overlapping a Thing can always back away. Dead monsters never block.
     */
    private boolean blockedForPlayer(double x, double y, double r) {
        if (blockedByMap(x, y, r)) {
            return true;
        }
        for (Thing t : things) {
            if (t.blocking && !t.dead()
                    && Math.hypot(t.x - x, t.y - y) < (r + t.radius)
                    && Math.hypot(t.x - px, t.y - py) >= Math.hypot(t.x - x, t.y - y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests every tile touched by the square of half-size r around (x, y). For x = 2.9 and r =
     * 0.24, columns 2 and 3 are checked.
     */
    public boolean blockedByMap(double x, double y, double r) {
        for (int ty = (int) Math.floor(y - r); ty <= (int) Math.floor(y + r); ty++) {
            for (int tx = (int) Math.floor(x - r); tx <= (int) Math.floor(x + r); tx++) {
                if (solidTile(tx, ty)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Anything off the map counts as solid, so callers need no bounds check. A door becomes
     * passable at 0.85 open, before it finishes opening.
     */
    public boolean solidTile(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= w || ty >= h) {
            return true;
        }
        int i = ty * w + tx;
        if (wall[i] >= 0) {
            return true;
        }
        Door d = doors[i];
        return d != null && d.open < 0.85;
    }

    /**
     * Index of the tile holding (x, y), or -1 off the map.
     */
    public int tile(double x, double y) {
        int tx = (int) Math.floor(x), ty = (int) Math.floor(y);
        return tx < 0 || ty < 0 || tx >= w || ty >= h ? -1 : ty * w + tx;
    }

    // ── use: doors, secrets ─────────────────────────────────────────────────
    private void use() {
        double cos = Math.cos(pa), sin = Math.sin(pa);
        for (double d = 0.3; d <= 1.4; d += 0.1) {
            int tx = (int) Math.floor(px + cos * d), ty = (int) Math.floor(py + sin * d);
            if (tx < 0 || ty < 0 || tx >= w || ty >= h) {
                return;
            }
            int i = ty * w + tx;
            Door door = doors[i];
            if (door != null) {
                openDoor(door, true);
                return;
            }
            for (PushWall p : pushWalls) {
                if (p.x == tx && p.y == ty && !p.active && !p.done) {
                    // push *away* from the player: take the axis we're closer to
                    if (Math.abs(px - (tx + 0.5)) > Math.abs(py - (ty + 0.5))) {
                        p.dx = px < tx + 0.5 ? 1 : -1;
                    } else {
                        p.dy = py < ty + 0.5 ? 1 : -1;
                    }
                    p.active = true;
                    secrets++;
                    event(Sfx.PUSHWALL, 1f, 0.8f);
                    event(Sfx.SECRET, 0.8f, 1f);
                    say("A SECRET IS REVEALED!");
                    score(500, "SECRET");
                    return;
                }
            }
            if (wall[i] == 9) { // the exit switch — blocked by the Wither
                flipExit(i);
                return;
            }
            // Any other wall stops the probe, so use never reaches through a wall to a door behind
            // it.
            if (wall[i] >= 0) {
                return;
            }
        }
    }

    /**
     * Refuses while any boss-kind monster is still alive. Otherwise it swaps the switch texture to
     * 10 and sets exitReached, which this class never clears.
     */
    private void flipExit(int tile) {
        for (Thing t : things) {
            if (t.type == MONSTER && t.kind == Kind.BOSS && !t.dead()) {
                say("THE WITHER STILL LIVES");
                event(Sfx.LOCKED, 1f, 0.6f);
                return;
            }
        }
        wall[tile] = 10;
        event(Sfx.SWITCH, 1f, 1f);
        exitReached = true;
    }

    /**
     * A locked door gives a message and sound only when the player tried; monsters leave silently.
     * Using an open door again restarts the 3.5 s hold. The open sound plays only when the door
     * starts moving.
     */
    public void openDoor(Door door, boolean byPlayer) {
        if (door.key > 0 && !keys[door.key - 1]) {
            if (byPlayer) {
                say("YOU NEED THE " + new String[]{"RED", "BLUE", "GOLD"}[door.key - 1] + " KEY");
                event(Sfx.LOCKED, 1f, 0.7f);
            }
            return;
        }
        if (door.dir != 1 && door.open < 1) {
            door.dir = 1;
            event(Sfx.DOOR_OPEN, vol(door.x + 0.5, door.y + 0.5), 1f);
        }
        door.holdT = 3.5;
    }

    /**
     * Walks the whole tile array, skipping empty tiles. A fully open door counts holdT down and
     * will not start closing while its tile is occupied. holdT can therefore go negative, and
     * closing starts the first tick the tile is clear.
     */
    private void doors(double dt) {
        for (Door d : doors) {
            if (d == null) {
                continue;
            }
            if (d.dir == 1) {
                d.open = Math.min(1, d.open + dt * 1.8);
                if (d.open >= 1) {
                    d.dir = 0;
                }
            } else if (d.dir == -1) {
                // A closing door that finds someone in the doorway reverses to opening, without
                // resetting holdT.
                if (occupied(d.x, d.y)) {
                    d.dir = 1; // bounce back up instead of crushing anything
                } else {
                    d.open = Math.max(0, d.open - dt * 1.8);
                    if (d.open <= 0) {
                        d.dir = 0;
                    }
                }
            } else if (d.open >= 1) {
                d.holdT -= dt;
                if (d.holdT <= 0 && !occupied(d.x, d.y)) {
                    d.dir = -1;
                    event(Sfx.DOOR_CLOSE, vol(d.x + 0.5, d.y + 0.5), 1f);
                }
            }
        }
    }

    /**
     * True if the player is within 0.75 of the tile centre on both axes, or a live monster's
     * square overlaps the tile. Dead monsters do not hold a door open.
     */
    private boolean occupied(int tx, int ty) {
        if (Math.abs(px - (tx + 0.5)) < 0.75 && Math.abs(py - (ty + 0.5)) < 0.75) {
            return true;
        }
        for (Thing t : things) {
            if (t.type == MONSTER && !t.dead()
                    && Math.abs(t.x - (tx + 0.5)) < 0.5 + t.radius
                    && Math.abs(t.y - (ty + 0.5)) < 0.5 + t.radius) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first slide happens 0.45 s after use. Each slide turns the old tile into floor and
     * writes the texture into the next one.
     */
    private void pushWalls(double dt) {
        for (PushWall p : pushWalls) {
            if (!p.active || p.done) {
                continue;
            }
            p.t += dt;
            if (p.t < 0.45) {
                continue;
            }
            p.t = 0;
            int nx = p.x + p.dx, ny = p.y + p.dy;
            // The strict bounds keep the outer ring of the map untouched. The target must be floor
            // with no door.
            boolean free = nx > 0 && ny > 0 && nx < w - 1 && ny < h - 1
                    && wall[ny * w + nx] < 0 && doors[ny * w + nx] == null;
            if (free && p.moved < 2) {
                wall[p.y * w + p.x] = -1;
                wall[ny * w + nx] = p.texture;
                p.x = nx;
                p.y = ny;
                p.moved++;
                event(Sfx.PUSHWALL, 0.7f, 0.7f + p.moved * 0.1f);
            } else {
                p.done = true;
            }
        }
    }

    // ── pickups ─────────────────────────────────────────────────────────────
    private void pickups() {
        for (Thing t : things) {
            if (t.type != ITEM || t.removed || Math.hypot(t.x - px, t.y - py) > 0.55) {
                continue;
            }
            if (take(t.item)) {
                t.removed = true;
                pickupFlash = 0.6;
                if ("aAvVt".indexOf(t.item) >= 0) {
                    items++;
                }
            }
        }
    }

    /**
     * Returns true when the item is used up. Weapons, the totem and keys are always taken, because
     * their cases never return false; giveWeapon ignores whether the ammo fit.
     */
    private boolean take(char c) {
        switch (c) {
            case '+' -> {
                if (!addAmmo(0, 15)) {
                    return false;
                }
                say("PICKED UP A BUNDLE OF BOLTS");
                event(Sfx.PICKUP, 0.8f, 1f);
            }
            case 's' -> {
                if (!addAmmo(1, 6)) {
                    return false;
                }
                say("PICKED UP SOME FIRE CHARGES");
                event(Sfx.PICKUP, 0.8f, 0.9f);
            }
            case 'r' -> {
                if (!addAmmo(2, 3)) {
                    return false;
                }
                say("PICKED UP SOME ROCKETS");
                event(Sfx.PICKUP, 0.8f, 0.8f);
            }
            case '%' -> giveWeapon(3, 0, 40, "PICKED UP THE CHAINGUN!");
            case '&' -> giveWeapon(2, 1, 8, "PICKED UP THE BLAST SHOTGUN!");
            case '^' -> giveWeapon(4, 2, 4, "PICKED UP THE ROCKET LAUNCHER!");
            case 'v' -> {
                // Fails only at 100 armor or more. Diamond armor worn down to 40 becomes 100
                // points but keeps class 2, because of the max.
                if (armor >= 100) {
                    return false;
                }
                armor = 100;
                armorClass = Math.max(armorClass, 1);
                say("PICKED UP THE IRON ARMOR");
                event(Sfx.ARMOR, 1f, 1f);
            }
            case 'V' -> {
                if (armor >= 200) {
                    return false;
                }
                armor = 200;
                armorClass = 2;
                say("PICKED UP THE DIAMOND ARMOR!");
                event(Sfx.ARMOR, 1f, 1.3f);
            }
            case 'a' -> {
                if (health >= 100) {
                    return false;
                }
                // Capped at 100, so at health 95 the apple gives only 5.
                health = Math.min(100, health + 10);
                say("PICKED UP AN APPLE");
                event(Sfx.HEALTH, 1f, 1.2f);
            }
            case 'A' -> {
                if (health >= 200) {
                    return false;
                }
                health = Math.min(200, health + 25);
                say("PICKED UP A GOLDEN APPLE");
                event(Sfx.HEALTH, 1f, 1.5f);
            }
            case 't' -> {
                health = Math.min(200, health + 100);
                say("TOTEM OF UNDYING!");
                event(Sfx.SECRET, 1f, 1.4f);
                faceGrinT = 1.5;
            }
            case '!' -> {
                keys[0] = true;
                say("PICKED UP THE RED KEY");
                event(Sfx.KEY, 1f, 1f);
            }
            case '?' -> {
                keys[1] = true;
                say("PICKED UP THE BLUE KEY");
                event(Sfx.KEY, 1f, 1f);
            }
            case '$' -> {
                keys[2] = true;
                say("PICKED UP THE GOLD KEY");
                event(Sfx.KEY, 1f, 1f);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * The parameter w hides the map-width field inside this method. Only a newly owned weapon is
     * queued for a switch.
     */
    private void giveWeapon(int w, int ammoType, int amount, String msg) {
        boolean isNew = !owned[w];
        owned[w] = true;
        addAmmo(ammoType, amount);
        say(msg);
        event(Sfx.WEAPON, 1f, 1f);
        faceGrinT = 1.4;
        if (isNew) {
            pendingWeapon = w; // the fresh gun is drawn up onto the screen
        }
    }

    /**
     * False only when already full. Otherwise it tops up to the cap: 195 arrows plus 15 gives 200.
     */
    private boolean addAmmo(int type, int amount) {
        if (ammo[type] >= MAX_AMMO[type]) {
            return false;
        }
        ammo[type] = Math.min(MAX_AMMO[type], ammo[type] + amount);
        return true;
    }

    private void hazards(double dt) {
        int tile = tile(px, py);
        if (tile >= 0 && lava[tile]) {
            lavaT += dt;
            if (lavaT >= 0.5) {
                lavaT = 0;
                hurtPlayer(5, px, py, false);
                event(Sfx.LAVA, 0.7f, 1f);
            }
        } else {
            lavaT = 0.3;
        }
    }

    /**
     * Armor absorbs half the damage in class 2 or a third in class 1, with integer division,
     * limited by the armor left. For 30 damage with iron armor at 5, saved = min(10, 5) = 5:
     * health drops 25, and armor and class fall to 0. Hits after death are ignored.
     */
    public void hurtPlayer(int amount, double fromX, double fromY, boolean ouch) {
        if (deadT >= 0) {
            return;
        }
        if (armorClass > 0 && armor > 0) {
            int saved = armorClass == 2 ? amount / 2 : amount / 3;
            saved = Math.min(saved, armor);
            armor -= saved;
            amount -= saved;
            if (armor <= 0) {
                armorClass = 0;
            }
        }
        health -= amount;
        // 15 damage adds 0.5 to the flash, capped at 1.
        damageFlash = Math.min(1, damageFlash + amount / 30.0);
        // Angle of the source relative to the facing, wrapped to −π..π. Within 0.5 rad counts as
        // straight ahead.
        double a = Math.atan2(fromY - py, fromX - px) - pa;
        a = Math.atan2(Math.sin(a), Math.cos(a));
        faceLook = Math.abs(a) < 0.5 ? 0 : (a > 0 ? 1 : -1);
        // Uses the damage left after armor, so armor can stop the 20-point threshold from being
        // reached.
        if (ouch || amount >= 20) {
            faceOuchT = 0.6;
        }
        if (health <= 0) {
            health = 0;
            deadT = 0;
            event(Sfx.PLAYER_DEATH, 1f, 1f);
        } else {
            event(Sfx.PLAYER_HURT, 1f, 0.9f + random.nextFloat() * 0.2f);
        }
    }

    // ── weapons ─────────────────────────────────────────────────────────────
    private static final int[] AMMO_TYPE = {-1, 0, 1, 0, 2}; // -1 = melee, no ammo

    /**
     * Melee (type −1) always qualifies. Other weapons need at least one unit.
     */
    public boolean hasAmmoFor(int w) {
        return AMMO_TYPE[w] < 0 || ammo[AMMO_TYPE[w]] > 0;
    }

    /**
     * Owned switch requests for a weapon other than the current one are queued. The gun lowers at
     * 6 per second (about 1/6 s), swaps, then rises, and firing waits until it is fully up. A dry
     * weapon clicks and queues the first owned weapon with ammo in the order 3, 2, 1, 4, 0.
     */
    private void weapons(Input in, double dt) {
        if (in.weapon >= 0 && in.weapon < 5 && owned[in.weapon] && in.weapon != weapon) {
            pendingWeapon = in.weapon;
        }
        // Lower the outgoing gun, then bring up the selected one.
        if (pendingWeapon >= 0) {
            weaponDrop = Math.min(1, weaponDrop + dt * 6);
            if (weaponDrop >= 1) {
                weapon = pendingWeapon;
                pendingWeapon = -1;
            }
            return;
        }
        weaponDrop = Math.max(0, weaponDrop - dt * 6);
        if (!in.fire || fireCd > 0 || weaponDrop > 0) {
            return;
        }
        if (!hasAmmoFor(weapon)) {
            // Click, and switch to a gun that isn't dry.
            for (int w : new int[]{3, 2, 1, 4, 0}) {
                if (owned[w] && hasAmmoFor(w)) {
                    pendingWeapon = w;
                    break;
                }
            }
            event(Sfx.EMPTY, 0.6f, 1f);
            fireCd = 0.3;
            return;
        }
        if (AMMO_TYPE[weapon] >= 0) {
            // One unit per trigger pull, even for the shotgun's seven pellets.
            ammo[AMMO_TYPE[weapon]]--;
        }
        sinceFire = 0;
        switch (weapon) {
            case 0 -> {
                fireCd = 0.45;
                event(Sfx.SWORD, 1f, 1f);
                melee(1.3, 20, 40);
            }
            case 1 -> {
                fireCd = 0.38;
                muzzleFlash = 1;
                event(Sfx.CROSSBOW, 1f, 1f);
                hitscan(0.020, 12, 20);
                noise();
            }
            case 2 -> {
                fireCd = 0.95;
                muzzleFlash = 1;
                event(Sfx.SHOTGUN, 1f, 1f);
                // Each pellet rolls its own spread and damage, so a volley that lands fully deals
                // 42 to 98.
                for (int i = 0; i < 7; i++) {
                    hitscan(0.11, 6, 14);
                }
                noise();
            }
            case 3 -> {
                fireCd = 0.115;
                muzzleFlash = 1;
                chainToggle ^= 1;
                event(Sfx.CHAINGUN, 0.8f, 0.95f + random.nextFloat() * 0.1f);
                hitscan(0.050, 10, 16);
                noise();
            }
            default -> {
                fireCd = 0.8;
                muzzleFlash = 1;
                event(Sfx.LAUNCHER, 1f, 1f);
                // 30 damage on a direct hit. Its 2.6-tile splash uses the fixed 110 that burst
                // gives player shots.
                Thing r = projectileFrom(px, py, pa, 13.0, 53, 30, 2.6, true);
                r.bright = true;
                noise();
            }
        }
    }

    /** A shot wakes monsters close by or in sight within earshot. */
    private void noise() {
        // Only live monsters not yet alert are affected. Within 6 tiles walls do not matter; from
        // 6 to 16 tiles the monster needs line of sight.
        for (Thing t : things) {
            if (t.type != MONSTER || t.alert || t.dead()) {
                continue;
            }
            double d = Math.hypot(t.x - px, t.y - py);
            if (d < 6 || (d < 16 && lineOfSight(t.x, t.y, px, py))) {
                wake(t);
            }
        }
    }

    /**
     * Picks the nearest live monster or barrel whose edge lies within range and whose bearing is
     * within 0.6 rad of the facing. Only that one target is hit.
     */
    private void melee(double range, int min, int max) {
        Thing best = null;
        double bestD = range;
        for (Thing t : things) {
            if ((t.type != MONSTER || t.dead()) && t.type != BARREL) {
                continue;
            }
            double dx = t.x - px, dy = t.y - py;
            double d = Math.hypot(dx, dy) - t.radius;
            double a = Math.atan2(dy, dx) - pa;
            a = Math.atan2(Math.sin(a), Math.cos(a));
            if (d < bestD && Math.abs(a) < 0.6) {
                bestD = d;
                best = t;
            }
        }
        if (best != null) {
            event(Sfx.PUNCH_HIT, 1f, 1f);
            damage(best, min + random.nextInt(max - min + 1), px, py);
        }
    }

    /**
     * Scratch result reused by every shot; each cast overwrites it.
     */
    private final RayHit shotRay = new RayHit();
    /**
     * True only while a hostile projectile bursts on the player, so its splash does not hurt the
     * player on top of the direct hit.
     */
    private boolean directHitPlayer;

    /** A bullet: nearest wall vs nearest enemy along one line. */
    private void hitscan(double spread, int min, int max) {
        double a = pa + (random.nextDouble() - 0.5) * 2 * spread;
        double dx = Math.cos(a), dy = Math.sin(a);
        cast(px, py, dx, dy, shotRay);
        double wallDist = shotRay.dist;
        Thing best = null;
        double bestD = wallDist;
        for (Thing t : things) {
            if ((t.type != MONSTER || t.dead()) && t.type != BARREL) {
                continue;
            }
            double ox = t.x - px, oy = t.y - py;
            // With (dx, dy) of unit length, along is the distance along the ray, and the cross
            // product below is the perpendicular distance from the target's centre.
            double along = ox * dx + oy * dy;
            if (along <= 0 || along >= bestD) {
                continue;
            }
            double perp = Math.abs(ox * dy - oy * dx);
            if (perp < t.radius + 0.05) {
                bestD = along;
                best = t;
            }
        }
        double hx = px + dx * (bestD - 0.05), hy = py + dy * (bestD - 0.05);
        if (best != null) {
            damage(best, min + random.nextInt(max - min + 1), px, py);
            fx(hx, hy, best.z + best.size * 0.5, 58, 2, 14, false);
        } else {
            fx(hx, hy, 0.5, 58, 2, 14, false);
        }
    }

    /**
     * No-op for a monster already alert, so the sight sound plays once per monster.
     */
    private void wake(Thing t) {
        if (t.alert) {
            return;
        }
        t.alert = true;
        Sfx s = switch (t.kind) {
            case GRUNT -> Sfx.GRUNT_SIGHT;
            case BLAZE -> Sfx.BLAZE_SIGHT;
            case HOGLIN -> Sfx.HOGLIN_SIGHT;
            case GHAST -> Sfx.GHAST_SIGHT;
            case KNIGHT -> Sfx.KNIGHT_SIGHT;
            case BOSS -> Sfx.BOSS_SIGHT;
        };
        event(s, vol(t.x, t.y), 0.9f + random.nextFloat() * 0.2f);
    }

    // ── monsters ────────────────────────────────────────────────────────────
    private void monster(Thing t, double dt) {
        t.flashT = Math.max(0, t.flashT - dt);
        t.stateT += dt;
        if (t.state == 3) { // playing the death frame
            if (t.stateT > 0.35) {
                t.state = 4;
            }
            return;
        }
        if (t.state == 4) {
            return;
        }
        double dx = px - t.x, dy = py - t.y;
        double dist = Math.hypot(dx, dy);

        if (!t.alert) {
            // An idle monster now and then checks whether it can see the player.
            if (random.nextInt(10) == 0 && dist < 18 && lineOfSight(t.x, t.y, px, py)) {
                wake(t);
            }
            return;
        }
        if (deadT >= 0) {
            t.state = 0;
            t.walkT += dt * 0.5;
            return;
        }

        // Counts down even during pain and attack states, so cooldown time is spent while
        // flinching.
        t.attackCd -= dt;
        if (t.state == 2) { // pain flinch
            if (t.stateT > 0.25) {
                t.state = 0;
            }
            return;
        }
        if (t.state == 1) { // attack wind-up → swing
            // Melee lands 0.25 s into the wind-up and ranged 0.35 s in. The check is true on
            // exactly one tick, the first where stateT passes hitAt. attack() uses the distance
            // from that tick.
            double hitAt = t.kind.meleeRange > 0 ? 0.25 : 0.35;
            if (t.stateT > hitAt && t.stateT - dt <= hitAt) {
                attack(t, dist);
            }
            if (t.stateT > 0.6) {
                t.state = 0;
            }
            return;
        }

        boolean sees = lineOfSight(t.x, t.y, px, py);
        // Melee starts within meleeRange + radius once cooled down and needs no line of sight. The
        // 0.9 s cooldown applies until attack() possibly overrides it.
        if (t.kind.meleeRange > 0 && dist < t.kind.meleeRange + t.radius && t.attackCd <= 0) {
            t.state = 1;
            t.stateT = 0;
            t.attackCd = 0.9;
            event(t.kind == Kind.HOGLIN ? Sfx.HOGLIN_BITE
                            : t.kind == Kind.KNIGHT ? Sfx.KNIGHT_SWING : Sfx.MELEE_SWING,
                    vol(t.x, t.y), 1f);
            return;
        }
        // A ranged attack needs sight, range under 18 and a cooled attack. Each tick it then
        // passes a roll of 1 in 2 for the boss or 1 in 4 otherwise, so shots start a little after
        // the cooldown ends.
        if (t.kind.rangedCd > 0 && sees && t.attackCd <= 0 && dist < 18 && random.nextInt(t.kind == Kind.BOSS ? 2 : 4) == 0) {
            t.state = 1;
            t.stateT = 0;
            t.attackCd = t.kind.rangedCd * (0.8 + random.nextDouble() * 0.5);
            return;
        }

        // Head for the player; re-aim when the heading expires.
        t.dirT -= dt;
        // A new heading every 0.4 s, so monsters chase where the player was, not where the player
        // is now.
        if (t.dirT <= 0 || (t.dirX == 0 && t.dirY == 0)) {
            t.dirX = dx / Math.max(0.001, dist);
            t.dirY = dy / Math.max(0.001, dist);
            t.dirT = 0.4;
        }
        double step = t.kind.speed * dt;
        // The monster stops closing in at 80% of its melee reach plus its radius. Ranged-only
        // kinds have reach 0, so they close in until moveMonster's spacing from the player stops
        // them.
        if (dist > t.kind.meleeRange * 0.8 + t.radius) {
            if (!moveMonster(t, t.dirX * step, t.dirY * step)) {
                // Slide around obstacles instead of stopping dead.
                boolean slid = moveMonster(t, Math.signum(t.dirX) * step, 0)
                        || moveMonster(t, 0, Math.signum(t.dirY) * step);
                if (!slid) {
                    double a = random.nextDouble() * Math.PI * 2;
                    t.dirX = Math.cos(a);
                    t.dirY = Math.sin(a);
                    t.dirT = 0.5 + random.nextDouble() * 0.4;
                }
            }
            t.walkT += dt * t.kind.speed * 0.6;
        }
    }

    /**
     * Probes the tile at the leading edge and opens keyless doors there. The monster stays blocked
     * until the door passes 0.85. It never comes within radius + 0.25 of the player. Other
     * blockers stop it only when the move brings it closer, measured with 0.8 of its own radius.
     */
    private boolean moveMonster(Thing t, double mx, double my) {
        double nx = t.x + mx, ny = t.y + my;
        int tx = (int) Math.floor(nx + Math.signum(mx) * t.radius);
        int ty = (int) Math.floor(ny + Math.signum(my) * t.radius);
        if (tx >= 0 && ty >= 0 && tx < w && ty < h) {
            Door d = doors[ty * w + tx];
            if (d != null && d.key == 0 && d.open < 1) {
                openDoor(d, false); // monsters open keyless doors
            }
        }
        if (blockedByMap(nx, ny, t.radius) || Math.hypot(nx - px, ny - py) < t.radius + 0.25) {
            return false;
        }
        for (Thing o : things) {
            if (o != t && o.blocking && !o.dead()
                    && Math.hypot(o.x - nx, o.y - ny) < (o.radius + t.radius * 0.8)
                    && Math.hypot(o.x - nx, o.y - ny) < Math.hypot(o.x - t.x, o.y - t.y)) {
                return false;
            }
        }
        t.x = nx;
        t.y = ny;
        return true;
    }

    /**
     * Aims at the player's current position. Damage rolls: BLAZE 6–19 without splash, GHAST 15–34
     * with splash 1.6, KNIGHT projectile 14–25, each boss skull 10–18. Other kinds swing in melee
     * and miss if the player moved past reach + 0.25.
     */
    private void attack(Thing t, double dist) {
        double a = Math.atan2(py - t.y, px - t.x);
        switch (t.kind) {
            case BLAZE -> {
                projectileFrom(t.x, t.y, a, 7.0, 50, 6 + random.nextInt(14), 0, false).bright = true;
                event(Sfx.BLAZE_SHOOT, vol(t.x, t.y), 1f);
            }
            case GHAST -> {
                projectileFrom(t.x, t.y, a, 5.5, 51, 15 + random.nextInt(20), 1.6, false).bright = true;
                event(Sfx.GHAST_SHOOT, vol(t.x, t.y), 1f);
            }
            case KNIGHT -> {
                if (dist < t.kind.meleeRange + t.radius + 0.2) {
                    hurtPlayer(t.kind.meleeMin + random.nextInt(t.kind.meleeMax - t.kind.meleeMin + 1), t.x, t.y, true);
                } else {
                    projectileFrom(t.x, t.y, a, 6.5, 52, 14 + random.nextInt(12), 0, false).bright = true;
                    event(Sfx.BOSS_SHOOT, vol(t.x, t.y), 1.3f);
                }
            }
            case BOSS -> {
                // Three projectiles fan out at −0.16, 0 and +0.16 rad around the aim.
                for (int i = -1; i <= 1; i++) { // a three-skull volley
                    Thing s = projectileFrom(t.x, t.y, a + i * 0.16, 7.5, 52, 10 + random.nextInt(9), 1.2, false);
                    s.bright = true;
                }
                event(Sfx.BOSS_SHOOT, vol(t.x, t.y), 1f);
            }
            default -> { // melee swing
                if (dist < t.kind.meleeRange + t.radius + 0.25) {
                    hurtPlayer(t.kind.meleeMin + random.nextInt(t.kind.meleeMax - t.kind.meleeMin + 1), t.x, t.y, false);
                }
            }
        }
        if (t.kind == Kind.KNIGHT) {
            // Overrides the cooldown set at wind-up: 0.9 s within 2 tiles, otherwise the full 3.2.
            t.attackCd = dist < 2 ? 0.9 : t.kind.rangedCd; // bow from afar, swing up close
        }
    }

    // ── damage, barrels, splash ─────────────────────────────────────────────
    public void damage(Thing t, int amount, double fromX, double fromY) {
        if (t.type == BARREL) {
            t.hp -= amount;
            // The removed check keeps a barrel already exploding from going off again in a chain
            // reaction.
            if (t.hp <= 0 && !t.removed) {
                explodeBarrel(t);
            }
            return;
        }
        if (t.dead()) {
            return;
        }
        t.hp -= amount;
        t.flashT = 0.12;
        wake(t);
        if (t.hp <= 0) {
            t.state = 3;
            t.stateT = 0;
            t.blocking = false;
            kills++;
            Sfx s = switch (t.kind) {
                case GRUNT -> Sfx.GRUNT_DEATH;
                case BLAZE -> Sfx.BLAZE_DEATH;
                case HOGLIN -> Sfx.HOGLIN_DEATH;
                case GHAST -> Sfx.GHAST_DEATH;
                case KNIGHT -> Sfx.KNIGHT_DEATH;
                case BOSS -> Sfx.BOSS_DEATH;
            };
            event(s, vol(t.x, t.y), 1f);
            score(t.kind.points, t.kind == Kind.BOSS ? "THE WITHER FALLS!" : "");
            // Only a boss kill sets the grin; other kills leave it unchanged.
            faceGrinT = t.kind == Kind.BOSS ? 3.0 : faceGrinT;
            if (t.kind == Kind.BOSS) {
                say("THE WITHER IS SLAIN! FLIP THE SWITCH");
            }
            if (t.kind == Kind.GRUNT && random.nextInt(2) == 0) { // grunts sometimes drop bolts
                Thing drop = new Thing(ITEM, t.x, t.y, 41, 0.55);
                drop.item = '+';
                drop.radius = 0.4;
                things.add(drop);
            }
            return;
        }
        // A surviving monster flinches with its kind's pain chance. A monster mid-attack never
        // flinches, so its swing or shot still lands.
        if (random.nextDouble() < t.kind.pain && t.state != 1) {
            t.state = 2;
            t.stateT = 0;
            Sfx s = switch (t.kind) {
                case GRUNT -> Sfx.GRUNT_HURT;
                case BLAZE -> Sfx.BLAZE_HURT;
                case HOGLIN -> Sfx.HOGLIN_HURT;
                case GHAST -> Sfx.GHAST_HURT;
                case KNIGHT -> Sfx.KNIGHT_HURT;
                case BOSS -> Sfx.BOSS_HURT;
            };
            event(s, vol(t.x, t.y), 1f);
        }
    }

    /**
     * removed is set before the explosion, whose loop skips removed Things, so the barrel cannot
     * hit itself.
     */
    private void explodeBarrel(Thing b) {
        b.removed = true;
        event(Sfx.BARREL, vol(b.x, b.y), 1f);
        explosion(b.x, b.y, 3.0, 90, null);
    }

    /**
     * Damage falls off linearly: damage × (1 − d / radius), and the player takes 60% of that. A
     * barrel's 90 in 3 tiles at 1.5 tiles deals 45 to a monster and (int) 27.0 = 27 to the player.
     * Every target needs line of sight from the centre. direct is skipped because it already took
     * the impact damage.
     */
    private void explosion(double x, double y, double radius, int damage, Thing direct) {
        fx(x, y, 0.35, 55, 3, 9, true);
        event(Sfx.EXPLODE, vol(x, y), 0.9f + random.nextFloat() * 0.2f);
        double pd = Math.hypot(px - x, py - y);
        if (!directHitPlayer && pd < radius && lineOfSight(x, y, px, py)) {
            hurtPlayer((int) (damage * (1 - pd / radius) * 0.6), x, y, true);
        }
        // Iterates a copy, because damage() can append drops and chained explosions can append
        // effects.
        List<Thing> hit = new ArrayList<>(things);
        for (Thing t : hit) {
            if (t == direct || t.removed || (t.type != MONSTER || t.dead()) && t.type != BARREL) {
                continue;
            }
            double d = Math.hypot(t.x - x, t.y - y);
            if (d < radius && lineOfSight(x, y, t.x, t.y)) {
                damage(t, (int) (damage * (1 - d / radius)), x, y);
            }
        }
    }

    // ── projectiles ─────────────────────────────────────────────────────────
    private Thing projectileFrom(double x, double y, double angle, double speed, int sprite, int damage,
                                 double splash, boolean fromPlayer) {
        // Starts 0.4 tiles ahead of the shooter along the angle, at height 0.22, with a 0.15
        // collision radius.
        Thing p = new Thing(PROJECTILE, x + Math.cos(angle) * 0.4, y + Math.sin(angle) * 0.4, sprite, 0.5);
        p.vx = Math.cos(angle) * speed;
        p.vy = Math.sin(angle) * speed;
        p.damage = damage;
        p.splash = splash;
        p.fromPlayer = fromPlayer;
        p.z = 0.22;
        p.radius = 0.15;
        things.add(p);
        return p;
    }

    /**
     * Three substeps per tick: a rocket moves 13 / 60 ≈ 0.22 tiles a tick but only about 0.072 per
     * substep. It bursts on a wall or after 6 s. Hostile shots test only the player, within 0.35,
     * and pass through monsters. Player shots test live monsters and barrels.
     */
    private void projectile(Thing p, double dt) {
        p.life += dt;
        int steps = 3;
        for (int s = 0; s < steps; s++) {
            p.x += p.vx * dt / steps;
            p.y += p.vy * dt / steps;
            if (blockedByMap(p.x, p.y, 0.05) || p.life > 6) {
                burst(p, null);
                return;
            }
            if (!p.fromPlayer) {
                if (Math.hypot(p.x - px, p.y - py) < 0.35 && deadT < 0) {
                    // The source point is one second back along the velocity, so the HUD face
                    // turns toward where the shot came from.
                    hurtPlayer(p.damage, p.x - p.vx, p.y - p.vy, p.damage >= 20);
                    directHitPlayer = true;
                    burst(p, null);
                    directHitPlayer = false;
                    return;
                }
            } else {
                // damage and burst may append to things. The method returns right after them, so
                // the for-each iterator never advances over a changed list.
                for (Thing t : things) {
                    if ((t.type == MONSTER && !t.dead() || t.type == BARREL)
                            && Math.hypot(t.x - p.x, t.y - p.y) < (t.radius + p.radius)) {
                        damage(t, p.damage, p.x, p.y);
                        burst(p, t);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Backs off 0.02 s of travel, so the burst centre is not inside the wall it struck. Player
     * shots splash for a fixed 110. Hostile ones splash for twice their damage, so a 15–34 ghast
     * shot gives 30–68.
     */
    private void burst(Thing p, Thing direct) {
        p.removed = true;
        double bx = p.x - p.vx * 0.02, by = p.y - p.vy * 0.02;
        if (p.splash > 0) {
            explosion(bx, by, p.splash, p.fromPlayer ? 110 : p.damage * 2, direct);
        } else {
            fx(bx, by, p.z, 58, 2, 12, true); // shots without splash fizzle into sparks
        }
    }

    /**
     * First frame 55 gets size 1.2, and every other effect 0.4. z is lowered by half the size,
     * floored at 0, so the sprite centres on the given height.
     */
    private void fx(double x, double y, double z, int first, int count, double rate, boolean bright) {
        Thing f = new Thing(FX, x, y, first, first == 55 ? 1.2 : 0.4);
        f.fxFirst = first;
        f.fxCount = count;
        f.fxRate = rate;
        f.z = Math.max(0, z - f.size * 0.5);
        f.bright = bright;
        things.add(f);
    }

    // ── raycasting / visibility ─────────────────────────────────────────────
    public static final class RayHit {
        public double dist;
        /** Wall (or door) texture. */
        public int texture;
        /** 0..1 across the face that was hit. */
        public double texU;
        /** Which axis was crossed: true = a horizontal grid line. */
        public boolean ySide;
        /** Map-cell index of what was struck (-1 = nothing). */
        public int tile;
    }

    /** DDA along (dx,dy); doors are hit on their centre line, minus the opened part. */
    public void cast(double ox, double oy, double dx, double dy, RayHit out) {
        int mapX = (int) Math.floor(ox), mapY = (int) Math.floor(oy);
        double ddx = dx == 0 ? 1e30 : Math.abs(1 / dx);
        double ddy = dy == 0 ? 1e30 : Math.abs(1 / dy);
        int stepX = dx < 0 ? -1 : 1, stepY = dy < 0 ? -1 : 1;
        double sideX = dx < 0 ? (ox - mapX) * ddx : (mapX + 1.0 - ox) * ddx;
        double sideY = dy < 0 ? (oy - mapY) * ddy : (mapY + 1.0 - oy) * ddy;
        for (int i = 0; i < 96; i++) {
            boolean ySide;
            if (sideX < sideY) {
                sideX += ddx;
                mapX += stepX;
                ySide = false;
            } else {
                sideY += ddy;
                mapY += stepY;
                ySide = true;
            }
            if (mapX < 0 || mapY < 0 || mapX >= w || mapY >= h) {
                out.dist = 64;
                out.texture = level.defaultWall;
                out.texU = 0;
                out.ySide = ySide;
                out.tile = -1;
                return;
            }
            int idx = mapY * w + mapX;
            Door door = doors[idx];
            if (door != null) {
                // Intersect the doorway's centreline instead of the whole cell.
                double t, u;
                if (door.horizontal) {
                    // A ray parallel to the door never meets its centre line and passes through
                    // the cell.
                    if (dy == 0) {
                        continue;
                    }
                    // Parametric distance to the door's centre line. It counts only if the
                    // crossing lies within this cell. u is the position across the door, and the
                    // part below open has slid away, so rays with u < open pass. texU is shifted
                    // with the door: open 0.4 and u 0.7 give 0.3.
                    t = (mapY + 0.5 - oy) / dy;
                    double hx = ox + dx * t;
                    if (Math.floor(hx) != mapX) {
                        continue;
                    }
                    u = hx - mapX;
                } else {
                    if (dx == 0) {
                        continue;
                    }
                    t = (mapX + 0.5 - ox) / dx;
                    double hy = oy + dy * t;
                    if (Math.floor(hy) != mapY) {
                        continue;
                    }
                    u = hy - mapY;
                }
                if (t > 0 && u >= door.open) {
                    out.dist = t;
                    out.texture = door.texture;
                    out.texU = u - door.open;
                    out.ySide = door.horizontal;
                    out.tile = idx;
                    return;
                }
                continue;
            }
            int tex = wall[idx];
            if (tex >= 0) {
                // The distance to the face is the side value before its last increment. hit is the
                // fractional coordinate along the face, flipped for +x rays on vertical faces and
                // −y rays on horizontal ones.
                double dist = ySide ? sideY - ddy : sideX - ddx;
                double hit = ySide ? ox + dist * dx : oy + dist * dy;
                hit -= Math.floor(hit);
                if ((!ySide && dx > 0) || (ySide && dy < 0)) {
                    hit = 1 - hit;
                }
                // The cell the ray was in just before this wall. If that cell holds a door, the
                // wall is reported with texture 1 instead.
                int beforeX = ySide ? mapX : mapX - stepX;
                int beforeY = ySide ? mapY - stepY : mapY;
                // Door frame: a wall seen from a cell that holds a door.
                if (beforeX >= 0 && beforeY >= 0 && beforeX < w && beforeY < h
                        && doors[beforeY * w + beforeX] != null) {
                    tex = 1;
                }
                out.dist = dist;
                out.texture = tex;
                out.texU = hit;
                out.ySide = ySide;
                out.tile = idx;
                return;
            }
        }
        // Reached only after 96 cells with no hit. Unlike the off-map case, the texture is 0 and
        // texU and ySide are left from earlier.
        out.dist = 64;
        out.texture = 0;
        out.tile = -1;
    }

    private final RayHit losRay = new RayHit();

    /**
     * Casts from a toward b and reports clear if the first wall or door crossing is at or beyond
     * b. A half-open door blocks a ray that crosses its closed part. Points under 0.01 apart
     * always see each other.
     */
    public boolean lineOfSight(double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay, d = Math.hypot(dx, dy);
        if (d < 0.01) {
            return true;
        }
        cast(ax, ay, dx / d, dy / d, losRay);
        return losRay.dist >= d;
    }

    // ── infra ───────────────────────────────────────────────────────────────
    private void event(Sfx s, float volume, float pitch) {
        // Requests at or below 0.02 are dropped, which for vol() means beyond about 18.1 tiles.
        if (volume > 0.02f) {
            events.add(new Event(s, volume, pitch));
        }
    }

    /**
     * Linear falloff with distance from the player: full volume within 2.4 tiles (1.15 − 2.4 / 16
     * = 1), 0.65 at 8 tiles, and zero from 18.4 tiles.
     */
    private float vol(double x, double y) {
        double d = Math.hypot(x - px, y - py);
        return (float) Math.max(0, Math.min(1, 1.15 - d / 16.0));
    }

    private void say(String m) {
        message = m;
        // step counts messageT down, so a message lasts 2.5 s unless a newer say replaces it.
        messageT = 2.5;
    }

    private void score(int points, String label) {
        // Entries are {Integer points, String label}. The label is empty for ordinary kills.
        scores.add(new Object[]{points, label});
    }

    /**
     * Counts monsters that are neither dying nor corpses.
     */
    public int alive() {
        int n = 0;
        for (Thing t : things) {
            if (t.type == MONSTER && !t.dead()) {
                n++;
            }
        }
        return n;
    }
}
