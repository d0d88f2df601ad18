package com.example.arcade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Garden Defense: a lane defense on a lawn of 5 rows by 9 columns. Defenders are planted with sun; mobs walk in
 * from the right in waves, eat whatever stands in their way, and the run is lost when one reaches the house on a
 * row whose lawn cart is already spent. It is won when every wave of the level is cleared.
 *
 * The same simulation runs on the client, which plays and draws it, and on the server, which replays the
 * client's action log to check and pay the run. A game follows only from (level, seed, cards) and the actions
 * applied at given ticks: one {@link Random} seeded with the run's seed, 20 ticks a second, plain int and float
 * arithmetic. Actions are encoded as ints by {@link #plant}, {@link #shovel} and {@link #collect}.
 *
 * Positions are in the screen's 300 x 180 view: the lawn starts at x 26 (27 px a column) and y 32 (28 px a row).
 */
public final class GardenSim {
    public static final int ROWS = 5, COLS = 9;
    public static final int TPS = 20;
    private static final float DT = 1f / TPS;
    /** Longest run: 20 minutes (the server forgets a session after 22). */
    public static final int MAX_TICKS = 20 * 60 * TPS;
    /** Most actions one run may log (the screen stops recording there too). */
    public static final int MAX_ACTIONS = 3000;

    private static final float LAWN_X = 26, CELL_W = 27, LAWN_Y = 32, CELL_H = 28;
    /** Mobs enter at SPAWN_X, are shot at from LAWN_END, launch a cart at CART_AT and win at HOUSE_X. */
    private static final float SPAWN_X = 290, LAWN_END = 272, CART_AT = 20, HOUSE_X = 4, CART_HOME = 14;

    // --- Levels ------------------------------------------------------------

    /**
     * One level: its lang id, wave count, the mob it introduces (or -1), its bosses (spawned in the last wave)
     * and the card a win puts up for sale (or -1).
     */
    public record Level(String id, int waves, int intro, int[] bosses, int unlockCard) {}

    public static final Level[] LEVELS = {
            new Level("front_yard", 3, 0, new int[0], 3),
            new Level("backyard", 4, 1, new int[0], 5),
            new Level("veggie_patch", 5, 2, new int[0], 4),
            new Level("orchard", 5, 3, new int[0], 6),
            new Level("pumpkin_patch", 6, -1, new int[] {7}, 7),
            new Level("sunset_meadow", 6, 4, new int[0], -1),
            new Level("twilight_grove", 7, 5, new int[0], 8),
            new Level("moonlit_farm", 7, -1, new int[] {8}, -1),
            new Level("midnight_marsh", 8, 6, new int[0], -1),
            new Level("deep_dark", 10, -1, new int[] {7, 9}, -1),
    };
    public static final int LEVEL_COUNT = LEVELS.length;

    // --- Cards (defenders) ---------------------------------------------------

    /**
     * 0 shoots seeds, 1 makes sun, 2 is a wall, 3 shoots frost that slows, 4 shoots fire with splash,
     * 5 knocks mobs back, 6 blows up its 3x3 after a second, 7 swallows a mob and chews for 25 s,
     * 8 shoots shards that pierce the whole row.
     */
    public static final String[] CARD_IDS = {"seed_shooter", "sunflower", "pumpkin", "frost_shooter", "blaze_bloom",
            "piston", "tnt", "flytrap", "amethyst"};
    /** Sun each card costs to plant. */
    public static final int[] COST = {100, 50, 50, 175, 200, 125, 150, 150, 250};
    /** Ticks before a card's slot can plant again. */
    private static final int[] RECHARGE = {150, 150, 600, 150, 150, 400, 1000, 150, 200};
    /** Ticks a slot is still recharging when the run starts. */
    private static final int[] FIRST_RECHARGE = {0, 0, 400, 0, 0, 0, 600, 0, 0};
    private static final float[] DEF_HP = {300, 300, 4000, 300, 300, 1200, 300, 300, 600};

    // --- Mobs ------------------------------------------------------------------

    /** 7, 8 and 9 are bosses. */
    public static final String[] MOB_IDS = {"zombie", "baby_zombie", "bucket_zombie", "skeleton", "creeper",
            "phantom", "enderman", "ravager", "giant", "warden"};
    /** Score for each mob killed. */
    public static final int[] MOB_POINTS = {100, 80, 150, 150, 200, 150, 250, 2000, 3000, 5000};
    private static final float[] MOB_HP = {200, 120, 200, 180, 240, 140, 400, 2000, 3000, 4000};
    private static final float[] MOB_ARMOR = {0, 0, 550, 0, 0, 0, 0, 0, 0, 0};
    /** Pixels a tick. */
    private static final float[] MOB_SPEED = {0.25f, 0.5f, 0.25f, 0.25f, 0.3f, 0.45f, 0.3f, 0.2f, 0.18f, 0.18f};
    /** Damage a tick while eating. */
    private static final float[] MOB_BITE = {5, 3, 5, 4, 0, 0, 6, 30, 40, 40};
    /** Spawn weights in a wave (once the mob has been introduced). */
    private static final int[] MOB_WEIGHT = {6, 3, 3, 3, 2, 2, 2, 0, 0, 0};
    private static final float CREEPER_FUSE = 1.2f;

    public static boolean isBoss(int mob) {
        return mob >= 7;
    }

    // --- Actions -----------------------------------------------------------------

    public static int plant(int slot, int row, int col) {
        return 1 << 24 | (slot & 0xFF) << 16 | (row & 0xFF) << 8 | col & 0xFF;
    }

    public static int shovel(int row, int col) {
        return 2 << 24 | (row & 0xFF) << 8 | col & 0xFF;
    }

    public static int collect(int orbId) {
        return 3 << 24 | orbId & 0xFFFFFF;
    }

    /** The cards of a loadout bit mask, lowest first: the run's slots. */
    public static int[] cardsOf(int mask) {
        int[] out = new int[Integer.bitCount(mask & 0x1FF)];
        int n = 0;
        for (int c = 0; c < CARD_IDS.length; c++) if ((mask & 1 << c) != 0) out[n++] = c;
        return out;
    }

    // --- Things on the lawn ------------------------------------------------------

    /** Something the screen shows or plays: type 1-22 (see the screen), an argument and a position. */
    public record Event(int type, int a, float x, float y) {}

    /** A planted defender. {@code t} and {@code t2} are its timers in seconds, counting down. */
    public static final class Def {
        public final int row, col, type;
        public float hp, max;
        public int age;
        public float t, t2;
        public int flash;
        int cool;

        Def(int row, int col, int type) {
            this.row = row;
            this.col = col;
            this.type = type;
            this.hp = this.max = DEF_HP[type];
        }

        public float x() {
            return LAWN_X + col * CELL_W + CELL_W / 2;
        }
    }

    /** A mob. {@code fuse} is -1 until a creeper lights; {@code tp} and {@code knock} are seconds left. */
    public static final class Mob {
        public int row;
        public final int type;
        public boolean dead;
        public float x, px;
        public float hp, max, armor, maxArmor;
        public int age;
        public boolean eating, aiming;
        public float fuse = -1;
        public int slow;
        public float tp, knock;
        public int flash;
        int cool;
        /** Giant: threw its baby. Enderman: teleported. */
        boolean used;

        Mob(int type, int row, float x) {
            this.type = type;
            this.row = row;
            this.x = this.px = x;
            this.hp = this.max = MOB_HP[type];
            this.armor = this.maxArmor = MOB_ARMOR[type];
        }
    }

    /** A shot: defenders shoot right (kinds 0-2 and 4), skeletons shoot arrows left (kind 3). */
    public static final class Shot {
        public final int row, kind;
        public boolean dead;
        public float x, px;
        public final float vx;
        final float damage;
        /** Mobs a piercing shot already went through. */
        final Set<Mob> hit;

        Shot(int row, int kind, float x, float vx, float damage) {
            this.row = row;
            this.kind = kind;
            this.x = this.px = x;
            this.vx = vx;
            this.damage = damage;
            this.hit = kind == 2 ? new HashSet<>() : null;
        }
    }

    /** A sun orb, falling to where it rests; {@code age} counts seconds on the ground, gone at 14. */
    public static final class Orb {
        public final int id;
        public float x, y, px, py;
        public float age;
        final float restY;
        final int value;

        Orb(int id, float x, float y, float restY, int value) {
            this.id = id;
            this.x = this.px = x;
            this.y = this.py = y;
            this.restY = restY;
            this.value = value;
        }
    }

    /** What a replay found: the run's score and coins, or why it was refused. */
    public record Result(boolean valid, String reason, int ticks, int score, int killCoins, int waveCoins,
            int sunCoins, int winCoins, boolean won, int wavesCleared) {}

    // --- State ---------------------------------------------------------------------

    public final int level;
    public final Level lv;
    public final int[] slots;
    public final int[] recharge;
    public boolean recordEvents;
    public final List<Event> events = new ArrayList<>();

    public int tick;
    /** Tick the game ended on, or -1 while it runs. */
    public int endTick = -1;
    public int sun = 150;
    public int score, kills;
    public int wave, wavesCleared, nextWaveTick = 500;
    public boolean waveActive;

    public final List<Def> defs = new ArrayList<>();
    public final List<Mob> mobs = new ArrayList<>();
    public final List<Shot> shots = new ArrayList<>();
    public final List<Orb> orbs = new ArrayList<>();
    public final Def[][] grid = new Def[ROWS][COLS];
    public final boolean[] cartReady = new boolean[ROWS];
    /** Cart positions; -1 once a launched cart has left the lawn. */
    public final float[] cartX = new float[ROWS], cartPx = new float[ROWS];

    private final Random random;
    private boolean won;
    private int killPoints, sunCollected;
    private int nextOrbId = 1, skyTick = 100;
    /** Mobs of the running wave still to come: {tick, type, row}. */
    private final List<int[]> pending = new ArrayList<>();
    private int waveTotal, waveDone;

    public GardenSim(int level, long seed, int[] cards) {
        this.level = level;
        this.lv = LEVELS[level];
        this.random = new Random(seed);
        this.slots = cards.clone();
        this.recharge = new int[slots.length];
        for (int i = 0; i < slots.length; i++) recharge[i] = FIRST_RECHARGE[slots[i]];
        for (int r = 0; r < ROWS; r++) {
            cartReady[r] = true;
            cartX[r] = cartPx[r] = CART_HOME;
        }
    }

    public boolean over() {
        return endTick >= 0;
    }

    /** 0..1: waves cleared, plus the share of the running wave that is dealt with. */
    public float progress() {
        float part = waveActive && waveTotal > 0 ? Math.min(1f, waveDone / (float) waveTotal) : 0f;
        return Math.min(1f, (wavesCleared + part) / lv.waves());
    }

    /** How much of slot {@code i}'s recharge is left, 0..1. */
    public float rechargeFrac(int i) {
        return recharge[i] / (float) RECHARGE[slots[i]];
    }

    private static float rowY(int row) {
        return LAWN_Y + row * CELL_H + CELL_H / 2;
    }

    private void event(int type, int a, float x, float y) {
        if (recordEvents) events.add(new Event(type, a, x, y));
    }

    // --- Actions ---------------------------------------------------------------------

    /** Applies one encoded action between ticks; false (and nothing changes) if it can't be done now. */
    public boolean apply(int code) {
        if (over()) return false;
        int row = code >> 8 & 0xFF, col = code & 0xFF;
        switch (code >>> 24) {
            case 1 -> {
                int slot = code >> 16 & 0xFF;
                if (slot >= slots.length || row >= ROWS || col >= COLS || grid[row][col] != null) return false;
                int card = slots[slot];
                if (recharge[slot] > 0 || sun < COST[card]) return false;
                Def d = new Def(row, col, card);
                if (card == 1) d.t = 7f;
                else if (card == 6) d.t = 1f;
                grid[row][col] = d;
                defs.add(d);
                sun -= COST[card];
                recharge[slot] = RECHARGE[card];
                event(1, card, d.x(), rowY(row));
                return true;
            }
            case 2 -> {
                if (row >= ROWS || col >= COLS || grid[row][col] == null) return false;
                Def d = grid[row][col];
                grid[row][col] = null;
                defs.remove(d);
                event(2, d.type, d.x(), rowY(row));
                return true;
            }
            case 3 -> {
                int id = code & 0xFFFFFF;
                for (int i = 0; i < orbs.size(); i++) {
                    Orb o = orbs.get(i);
                    if (o.id != id) continue;
                    orbs.remove(i);
                    sun += o.value;
                    sunCollected += o.value;
                    event(19, o.value, o.x, o.y);
                    return true;
                }
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    // --- The tick --------------------------------------------------------------------

    /** Advances the game by one tick (1/20 s). */
    public void step() {
        if (over()) return;
        tick++;
        for (Mob m : mobs) m.px = m.x;
        for (Shot s : shots) s.px = s.x;
        for (Orb o : orbs) {
            o.px = o.x;
            o.py = o.y;
        }
        for (int r = 0; r < ROWS; r++) if (cartX[r] >= 0) cartPx[r] = cartX[r];
        for (int i = 0; i < recharge.length; i++) if (recharge[i] > 0) recharge[i]--;

        if (tick >= skyTick) {
            skyTick = tick + 200 + random.nextInt(100);
            float x = 40 + random.nextInt(220);
            orbs.add(new Orb(nextOrbId++, x, LAWN_Y, 50 + random.nextInt(110), 25));
        }
        if (!waveActive && wave < lv.waves() && tick >= nextWaveTick) startWave();
        for (int i = 0; i < pending.size(); i++) {
            int[] p = pending.get(i);
            if (p[0] > tick) continue;
            pending.remove(i--);
            Mob m = new Mob(p[1], p[2], SPAWN_X);
            mobs.add(m);
            if (isBoss(m.type)) event(9, m.type, m.x, rowY(m.row));
        }

        for (int i = 0, n = defs.size(); i < n; i++) {
            Def d = defs.get(i);
            if (d.hp > 0) stepDef(d);
        }
        for (int i = 0, n = mobs.size(); i < n && !over(); i++) {
            Mob m = mobs.get(i);
            if (!m.dead) stepMob(m);
        }
        if (over()) return;
        for (Shot s : shots) if (!s.dead) stepShot(s);
        for (int r = 0; r < ROWS; r++) if (!cartReady[r] && cartX[r] >= 0) stepCart(r);
        for (int i = orbs.size() - 1; i >= 0; i--) {
            Orb o = orbs.get(i);
            if (o.y < o.restY) o.y = Math.min(o.restY, o.y + 1f);
            else if ((o.age += DT) >= 14f) orbs.remove(i);
        }

        defs.removeIf(d -> d.hp <= 0);
        mobs.removeIf(m -> m.dead);
        shots.removeIf(s -> s.dead);

        if (waveActive && pending.isEmpty() && mobs.isEmpty()) {
            waveActive = false;
            wavesCleared++;
            score += 50 * wave;
            event(8, wave, 150, 90);
            if (wave >= lv.waves()) {
                won = true;
                score += winBonus(level);
                endTick = tick;
                event(20, level, 150, 90);
                return;
            }
            nextWaveTick = tick + 200;
        }
        if (tick >= MAX_TICKS) lose();
    }

    private static int winBonus(int level) {
        return 500 + 250 * level;
    }

    /** Mobs in wave {@code n} (1-based) of a level; the last wave is half again as big. */
    private static int waveSize(int level, int n) {
        int size = 2 + n + level * n / 10;
        return n == LEVELS[level].waves() ? size * 3 / 2 : size;
    }

    /** Whether a mob walks in this level: introduced here or before. */
    private static boolean inPool(int level, int mob) {
        for (int l = 0; l <= level; l++) if (LEVELS[l].intro() == mob) return true;
        return false;
    }

    private void startWave() {
        wave++;
        waveActive = true;
        boolean last = wave == lv.waves();
        int n = waveSize(level, wave);
        int weights = 0;
        for (int t = 0; t < MOB_WEIGHT.length; t++) if (inPool(level, t)) weights += MOB_WEIGHT[t];
        int at = tick;
        for (int i = 0; i < n; i++) {
            if (i > 0) at += Math.max(15, 80 - level * 3 - wave * 4) + random.nextInt(40);
            int type = 0;
            if (wave > 1) {
                int roll = random.nextInt(weights);
                for (int t = 0; t < MOB_WEIGHT.length; t++) {
                    if (!inPool(level, t)) continue;
                    roll -= MOB_WEIGHT[t];
                    if (roll < 0) { type = t; break; }
                }
            }
            pending.add(new int[] {at, type, random.nextInt(ROWS)});
        }
        int[] bosses = last ? lv.bosses() : new int[0];
        for (int k = 0; k < bosses.length; k++) {
            pending.add(new int[] {tick + (at - tick) / 2, bosses[k], bosses.length == 1 ? 2 : 1 + 2 * k});
        }
        waveTotal = n + bosses.length;
        waveDone = 0;
        event(7, wave | (last ? 0x100 : 0) | (bosses.length > 0 ? 0x200 : 0), 150, 90);
    }

    private void lose() {
        if (over()) return;
        endTick = tick;
        event(21, level, 150, 90);
    }

    // --- Defenders -------------------------------------------------------------------

    private boolean mobAhead(int row, float x) {
        for (Mob m : mobs) if (!m.dead && m.row == row && m.x >= x - 4 && m.x <= LAWN_END) return true;
        return false;
    }

    private void fire(Def d, int kind, float damage) {
        Shot s = new Shot(d.row, kind, d.x() + 8, 4f, damage);
        shots.add(s);
        event(3, kind, s.x, rowY(d.row) - 2);
    }

    private void stepDef(Def d) {
        d.age++;
        if (d.flash > 0) d.flash--;
        if (d.cool > 0) d.cool--;
        float x = d.x();
        switch (d.type) {
            case 0, 3, 4 -> {
                if (d.cool <= 0 && mobAhead(d.row, x)) {
                    fire(d, d.type == 0 ? 0 : d.type == 3 ? 1 : 4, d.type == 4 ? 40 : 20);
                    d.cool = d.type == 4 ? 36 : 30;
                }
            }
            case 1 -> {
                d.t -= DT;
                if (d.t <= 0) {
                    d.t = 24f;
                    float ox = x - 8 + random.nextInt(17);
                    orbs.add(new Orb(nextOrbId++, ox, rowY(d.row) - 8, rowY(d.row) + 6, 25));
                    event(18, 25, ox, rowY(d.row));
                }
            }
            case 5 -> {
                if (d.cool > 0) break;
                boolean pushed = false;
                for (Mob m : mobs) {
                    if (m.dead || m.row != d.row || isBoss(m.type) || m.knock > 0 || m.x < x || m.x > x + 34) continue;
                    m.x = Math.min(SPAWN_X, m.x + 30);
                    m.knock = 0.5f;
                    hurt(m, 20);
                    pushed = true;
                }
                if (pushed) {
                    d.cool = 80;
                    event(11, d.type, x, rowY(d.row));
                }
            }
            case 6 -> {
                d.t -= DT;
                if (d.t <= 0) {
                    d.hp = 0;
                    grid[d.row][d.col] = null;
                    for (Mob m : mobs) {
                        if (!m.dead && Math.abs(m.row - d.row) <= 1 && Math.abs(m.x - x) <= 45) hurt(m, 1800);
                    }
                    event(6, d.type, x, rowY(d.row));
                }
            }
            case 7 -> {
                if (d.t2 > 0) d.t2 = Math.max(0, d.t2 - DT);
                if (d.t > 0) {
                    d.t = Math.max(0, d.t - DT);
                    break;
                }
                Mob prey = null;
                for (Mob m : mobs) {
                    if (m.dead || m.row != d.row || isBoss(m.type) || m.type == 5) continue;
                    if (m.x < x - 6 || m.x > x + 34) continue;
                    if (prey == null || m.x < prey.x) prey = m;
                }
                if (prey != null) {
                    kill(prey);
                    d.t = 25f;
                    d.t2 = 0.6f;
                }
            }
            case 8 -> {
                if (d.t > 0) d.t = Math.max(0, d.t - DT);
                if (d.t <= 0 && mobAhead(d.row, x)) {
                    fire(d, 2, 30);
                    d.t = 2f;
                }
            }
            default -> {}
        }
    }

    private void hurtDef(Def d, float damage) {
        if (d.hp <= 0) return;
        d.hp -= damage;
        d.flash = 2;
        if (d.hp <= 0) {
            grid[d.row][d.col] = null;
            event(15, d.type, d.x(), rowY(d.row));
        }
    }

    // --- Mobs --------------------------------------------------------------------------

    private void hurt(Mob m, float damage) {
        if (m.dead) return;
        m.flash = 2;
        if (m.armor > 0) {
            m.armor -= damage;
            if (m.armor > 0) return;
            damage = -m.armor;
            m.armor = 0;
            event(13, m.type, m.x, rowY(m.row));
        }
        m.hp -= damage;
        if (m.hp <= 0) kill(m);
    }

    private void kill(Mob m) {
        m.dead = true;
        kills++;
        score += MOB_POINTS[m.type];
        killPoints += MOB_POINTS[m.type];
        waveDone++;
        event(5, m.type, m.x, rowY(m.row));
    }

    /** The defender a mob's mouth is on: within 14 px in front of it. */
    private Def contact(Mob m) {
        Def best = null;
        for (Def d : defs) {
            if (d.hp <= 0 || d.row != m.row) continue;
            float x = d.x();
            if (x <= m.x && m.x - x <= 14 && (best == null || x > best.x())) best = d;
        }
        return best;
    }

    /** Whether a defender stands in a mob's row between 14 and {@code reach} px in front of it. */
    private boolean defInRange(Mob m, float reach) {
        for (Def d : defs) {
            if (d.hp > 0 && d.row == m.row && d.x() < m.x && m.x - d.x() <= reach) return true;
        }
        return false;
    }

    private void stepMob(Mob m) {
        m.age++;
        if (m.flash > 0) m.flash--;
        if (m.slow > 0) m.slow--;
        if (m.cool > 0) m.cool--;
        if (m.tp > 0) m.tp = Math.max(0, m.tp - DT);
        m.eating = false;
        m.aiming = false;
        if (m.knock > 0) {
            m.knock = Math.max(0, m.knock - DT);
            return;
        }
        float pace = m.slow > 0 ? 0.5f : 1f;
        float y = rowY(m.row);

        if (m.fuse >= 0) {
            m.fuse += DT;
            if (m.fuse >= CREEPER_FUSE) {
                float cx = m.x - 13;
                for (Def d : defs) {
                    if (Math.abs(d.row - m.row) <= 1 && Math.abs(d.x() - cx) <= 30) hurtDef(d, 1500);
                }
                m.dead = true;
                waveDone++;
                event(6, m.type, cx, y);
            }
            return;
        }
        if (m.type == 8 && !m.used && m.hp < m.max / 2) {
            m.used = true;
            Mob baby = new Mob(1, m.row, Math.max(LAWN_X + 20, m.x - 110));
            baby.knock = 0.5f;
            mobs.add(baby);
            waveTotal++;
            event(22, m.type, m.x, y);
        }
        if (m.type == 9 && m.cool <= 0 && m.x <= LAWN_END - 10 && defInRange(m, 120)) {
            m.cool = 160;
            for (Def d : defs) {
                if (d.row == m.row && d.x() < m.x && m.x - d.x() <= 120) hurtDef(d, 400);
            }
            event(16, m.type, m.x, y);
        }

        Def d = m.type == 5 ? null : contact(m);
        if (d != null) {
            if (m.type == 4) {
                m.fuse = 0;
                event(14, m.type, m.x, y);
                return;
            }
            if (m.type == 6 && !m.used) {
                m.used = true;
                int from = m.row;
                m.row = from == 0 ? 1 : from == ROWS - 1 ? ROWS - 2 : random.nextBoolean() ? from - 1 : from + 1;
                m.tp = 0.4f;
                event(12, from, m.x, rowY(m.row));
                return;
            }
            m.eating = true;
            hurtDef(d, MOB_BITE[m.type] * pace);
            if (m.age % 10 == 0) event(17, m.type, m.x, y);
            return;
        }
        if (m.type == 3 && m.x <= LAWN_END - 10 && defInRange(m, 90)) {
            m.aiming = true;
            if (m.cool <= 0) {
                m.cool = 50;
                Shot s = new Shot(m.row, 3, m.x - 6, -3f, 40);
                shots.add(s);
                event(3, 3, s.x, y - 2);
            }
            return;
        }
        m.x -= MOB_SPEED[m.type] * pace;
        if (m.x < CART_AT && cartReady[m.row]) {
            cartReady[m.row] = false;
            event(10, m.row, CART_HOME, y);
        }
        if (m.x < HOUSE_X) lose();
    }

    // --- Shots and carts ---------------------------------------------------------------

    private void stepShot(Shot s) {
        s.x += s.vx;
        float y = rowY(s.row);
        if (s.vx < 0) {
            Def target = null;
            for (Def d : defs) {
                if (d.hp <= 0 || d.row != s.row || d.x() < s.x - 4 || d.x() > s.px + 6) continue;
                if (target == null || d.x() > target.x()) target = d;
            }
            if (target != null) {
                s.dead = true;
                hurtDef(target, s.damage);
                event(4, s.kind, target.x(), y);
            } else if (s.x < 0) s.dead = true;
            return;
        }
        if (s.hit != null) {
            for (Mob m : mobs) {
                if (m.dead || m.row != s.row || s.hit.contains(m) || m.x < s.px - 6 || m.x > s.x + 4) continue;
                s.hit.add(m);
                hurt(m, s.damage);
                event(4, s.kind, m.x, y);
            }
        } else {
            Mob target = null;
            for (Mob m : mobs) {
                if (m.dead || m.row != s.row || m.x < s.px - 6 || m.x > s.x + 4) continue;
                if (target == null || m.x < target.x) target = m;
            }
            if (target != null) {
                s.dead = true;
                float at = target.x;
                hurt(target, s.damage);
                if (s.kind == 1) target.slow = 200;
                if (s.kind == 4) {
                    for (Mob m : mobs) {
                        if (m != target && !m.dead && m.row == s.row && Math.abs(m.x - at) <= 16) hurt(m, 15);
                    }
                }
                event(4, s.kind, at, y);
                return;
            }
        }
        if (s.x > 300) s.dead = true;
    }

    /** A launched cart rolls right, flattening every mob it meets; a boss takes 2000 and stops it. */
    private void stepCart(int r) {
        cartX[r] += 6;
        for (Mob m : mobs) {
            if (m.dead || m.row != r || m.x < cartPx[r] - 12 || m.x > cartX[r] + 12) continue;
            if (isBoss(m.type)) {
                hurt(m, 2000);
                cartX[r] = -1;
                break;
            }
            kill(m);
        }
        if (cartX[r] > 300) cartX[r] = -1;
        if (cartX[r] < 0) cartPx[r] = -1;
    }

    // --- Checking a finished run -----------------------------------------------------------

    /** The highest score a level can give: every mob at the best points its waves can hold, all bonuses. */
    public static int scoreCap(int level) {
        Level lv = LEVELS[level];
        int best = 0;
        for (int t = 0; t < MOB_WEIGHT.length; t++) {
            if (MOB_WEIGHT[t] > 0 && inPool(level, t)) best = Math.max(best, MOB_POINTS[t]);
        }
        int cap = winBonus(level);
        for (int n = 1; n <= lv.waves(); n++) cap += 50 * n + waveSize(level, n) * (n == 1 ? MOB_POINTS[0] : best);
        for (int b : lv.bosses()) cap += MOB_POINTS[b] + (b == 8 ? MOB_POINTS[1] : 0);
        return cap;
    }

    private static Result refuse(String reason) {
        return new Result(false, reason, 0, 0, 0, 0, 0, 0, false, 0);
    }

    /**
     * Plays a run again from its start: {@code actions} holds (tick, code) pairs in tick order, each applied
     * once the game has run that many ticks, and the game runs to {@code endTick} (or its end, which must be
     * there). Any refused action, or a log that doesn't fit the game, makes the run invalid.
     */
    public static Result replay(int level, long seed, int[] cards, int[] actions, int endTick) {
        if (level < 0 || level >= LEVEL_COUNT) return refuse("no level " + level);
        if (cards == null || cards.length == 0) return refuse("empty loadout");
        if (actions == null || actions.length % 2 != 0) return refuse("malformed action log");
        if (actions.length / 2 > MAX_ACTIONS) return refuse("too many actions (" + actions.length / 2 + ")");
        if (endTick < 0 || endTick > MAX_TICKS) return refuse("end tick " + endTick + " out of range");
        GardenSim sim = new GardenSim(level, seed, cards);
        int last = 0;
        for (int i = 0; i < actions.length; i += 2) {
            int at = actions[i], code = actions[i + 1];
            if (at < last || at > endTick) return refuse("action " + i / 2 + " at tick " + at + " out of order");
            last = at;
            while (sim.tick < at && !sim.over()) sim.step();
            if (sim.tick != at) return refuse("action " + i / 2 + " at tick " + at + " after the game ended");
            if (!sim.apply(code)) {
                return refuse("action " + i / 2 + " (" + Integer.toHexString(code) + ") refused at tick " + at);
            }
        }
        while (sim.tick < endTick && !sim.over()) sim.step();
        if (sim.over() && sim.endTick != endTick) {
            return refuse("game ended at tick " + sim.endTick + ", not " + endTick);
        }
        return new Result(true, "", sim.tick, sim.score, sim.killPoints / 100, 3 * sim.wavesCleared,
                sim.sunCollected / 200, sim.won ? 20 + 10 * level : 0, sim.won, sim.wavesCleared);
    }
}
