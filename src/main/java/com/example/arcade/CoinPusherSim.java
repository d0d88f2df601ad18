package com.example.arcade;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/** Deterministic 2D simulation of a coin pusher table: coins are dropped,
 *  pushed and stacked, and fall off the front into the gutter. */
public final class CoinPusherSim {

    public static final double W = 96.0, FRONT = 92.0, UPPER_WALL = 6.0, P_MIN = 22.0, P_MAX = 40.0;
    public static final int PERIOD = 64;
    public static final double CHUTE_SWING = 38.0;
    public static final int CHUTE_PERIOD = 50;

    public static double chuteX(double t) {
        // The chute sweeps between x 10 and 86 once every 50 ticks.
        return W / 2 + CHUTE_SWING * Math.sin(t * Math.PI * 2 / CHUTE_PERIOD);
    }
    public static final double DROP_Y = 31.0, GUTTER = 13.0, COIN_R = 5.5, CAPSULE_R = 8.5;
    public static final int DROP_TICKS = 6;
    public static final int COIN = 0, GOLD = 1, CAPSULE = 2;
    public static final int TABLE = 0, SHELF = 1, FALLING = 2;

    /** Highest stack layer a coin can occupy (0 = resting on the bed). */
    public static final int MAX_LAYER = 2;

    /** Support reach, as a multiple of the lower coin's radius. */
    private static final double SUPPORT = 1.3;

    public static double radius(int type) {
        return type == CAPSULE ? CAPSULE_R : COIN_R;
    }

    public static double pusher(double tick) {
        // The pusher follows a cosine. It is at P_MIN (22) on multiples of PERIOD and at P_MAX
        // (40) halfway through.
        double u = (tick % PERIOD) / PERIOD;
        return P_MIN + (P_MAX - P_MIN) * (1.0 - Math.cos(u * Math.PI * 2)) * 0.5;
    }

    /**
     * level is TABLE, SHELF or FALLING. timer counts the ticks left before a falling coin lands.
     * ox/oy hold the position from before this tick's collisions.
     */
    public static final class Coin {
        public final int id;
        public final int type;
        public double x, y;
        public int level;
        /** Stack layer: 0 = on the bed, higher = resting on the coins
         *  of the layer below. */
        public int layer;
        int timer;
        double ox, oy;

        Coin(int id, int type, double x, double y, int level) {
            this.id = id;
            this.type = type;
            this.x = x;
            this.y = y;
            this.level = level;
        }

        public double r() {
            return radius(type);
        }
    }

    public record Fall(int type, boolean win, double x) {
    }

    public final List<Coin> coins = new ArrayList<>();

    /** Coins that finished falling during the last step. */
    public final List<Coin> landed = new ArrayList<>();
    public long tick;

    private int nextId = 1;

    /** Rebuild a coin with a known id and fall timer. */
    public Coin restore(int id, int type, double x, double y, int level, int timer) {
        return restore(id, type, x, y, level, timer, 0);
    }

    /** Rebuild a coin with a known id, fall timer and stack layer. */
    public Coin restore(int id, int type, double x, double y, int level, int timer, int layer) {
        Coin coin = new Coin(id, type, x, y, level);
        coin.timer = timer;
        // The layer is clamped into 0..MAX_LAYER.
        coin.layer = Math.max(0, Math.min(MAX_LAYER, layer));
        coins.add(coin);
        // This keeps later add calls issuing ids above any restored id.
        nextId = Math.max(nextId, id + 1);
        return coin;
    }

    public int timer(Coin coin) {
        return coin.timer;
    }

    /** Clamp a drop position so the coin stays inside the side walls. */
    public static double clampDropX(double x, int type) {
        double r = radius(type);
        return Math.max(r, Math.min(W - r, x));
    }

    public Coin add(int type, double x, double y, int level) {
        Coin coin = new Coin(nextId++, type, x, y, level);
        // Ids cycle through 1..60000, so after the wrap a new id can match one still on the table.
        if (nextId > 60_000) nextId = 1;
        coins.add(coin);
        return coin;
    }

    /** Player drops a coin: it falls for a few ticks (with a little
     *  random drift) then settles somewhere on the table. */
    public void drop(double x, int type, Random rng) {
        // Drift is up to ±1.5 in x (then clamped to the walls) and ±2.5 around DROP_Y.
        Coin coin = add(type, clampDropX(x + (rng.nextDouble() - 0.5) * 3, type),
                DROP_Y + (rng.nextDouble() - 0.5) * 5, FALLING);
        coin.timer = DROP_TICKS;
    }

    public int count(int type) {
        int n = 0;
        for (Coin c : coins) n += c.type == type ? 1 : 0;
        return n;
    }

    /** Scatter coins over the table, then run the pusher a while so the
     *  machine starts primed. */
    public void seed(Random rng) {
        coins.clear();
        tick = 0;
        // This makes 900 attempts, not 900 coins. Every fifth attempt targets the shelf band; the
        // rest target the table just ahead of the fully extended pusher (45.5 to 88).
        for (int tries = 0; tries < 900; tries++) {
            boolean shelf = tries % 5 == 0;
            double x = COIN_R + rng.nextDouble() * (W - 2 * COIN_R);
            double y = shelf ? UPPER_WALL + 5.5 + rng.nextDouble() * 10.5
                    : P_MAX + COIN_R + rng.nextDouble() * 42.5;
            int level = shelf ? SHELF : TABLE;
            // A 4.95 radius lets new coins overlap slightly; the priming steps below push them
            // apart.
            if (free(x, y, 4.95, level)) {
                add(rng.nextInt(30) == 0 ? GOLD : COIN, x, y, level);
            }
        }
        // This runs 480 ticks, with a dropped coin every 12 ticks (40 coins).
        for (int i = 0; i < PERIOD * 7 + 32; i++) {
            if (i % 12 == 0) drop(W / 2 + (rng.nextDouble() - 0.5) * 70, COIN, rng);
            step();
        }
        // Place one capsule on the table.
        add(CAPSULE, W / 2 + (rng.nextDouble() - 0.5) * 24, 68, TABLE);
        // Align to the pusher's phase 0 so it starts fully retracted.
        for (int i = 0, n = PERIOD - (int) (tick % PERIOD); i < n; i++) step();
    }

    /**
     * Only coins on the same level are tested, so shelf and table coins may overlap in x/y.
     */
    private boolean free(double x, double y, double r, int level) {
        for (Coin c : coins) {
            if (c.level != level) continue;
            double dx = c.x - x, dy = c.y - y, min = c.r() + r;
            if (dx * dx + dy * dy < min * min) return false;
        }
        return true;
    }

    /** Advance one tick. Returns the falls that happened this tick. */
    public List<Fall> step() {
        // dt is this tick's pusher travel: positive while extending and negative while retracting.
        // Shelf coins move by it.
        double p0 = pusher(tick);
        tick++;
        double p1 = pusher(tick);
        double dt = p1 - p0;

        landed.clear();
        // 1. Falling coins count down and land on the pusher shelf if it
        //    covers them, otherwise on the table; shelf coins ride the
        //    pusher.
        for (Coin coin : coins) {
            if (coin.level == FALLING) {
                if (--coin.timer <= 0) {
                    // A coin lands on the shelf when the pusher front has passed its y.
                    coin.level = p1 > coin.y ? SHELF : TABLE;
                    // The layer is chosen against coins already settled, so a coin dropped onto a
                    // pile stacks.
                    coin.layer = landingLayer(coin);
                    landed.add(coin);
                }
            } else if (coin.level == SHELF) {
                coin.y += dt;
            }
        }
        // 2. Remember positions, then resolve overlaps against the pusher.
        for (Coin coin : coins) {
            // The snapshot must come before relax, because carry reads each lower coin's
            // displacement from it.
            coin.ox = coin.x;
            coin.oy = coin.y;
        }
        relax(p1);

        // 3. Carry stacked coins along with the coins beneath them.
        carry();

        // 4. Transfer + fall detection.
        List<Fall> falls = new ArrayList<>();
        for (Iterator<Coin> it = coins.iterator(); it.hasNext(); ) {
            Coin coin = it.next();
            // A shelf coin pushed past the pusher front moves to the table, at least one radius
            // ahead of the front.
            if (coin.level == SHELF && coin.y > p1) {
                coin.level = TABLE;
                coin.y = Math.max(coin.y, p1 + coin.r());
                coin.layer = landingLayer(coin);
                continue;
            }
            // The coin is removed either way. It wins only if it falls between x 13 and 83, away
            // from the side gutters.
            if (coin.level == TABLE && coin.y > FRONT) {
                boolean win = coin.x >= GUTTER && coin.x <= W - GUTTER;
                falls.add(new Fall(coin.type, win, coin.x));
                it.remove();
            }
        }
        return falls;
    }

    /** The stack layer a coin settles on: one above the highest coin it
     *  rests over, capped at MAX_LAYER. Capsules don't stack. */
    private int landingLayer(Coin coin) {
        // Capsules always sit at layer 0 and never support other coins.
        if (coin.type == CAPSULE) return 0;
        int top = -1;
        for (Coin other : coins) {
            if (other == coin || other.level != coin.level
                    || other.type == CAPSULE || other.layer <= top) continue;
            if (over(coin, other)) top = other.layer;
        }
        return Math.min(MAX_LAYER, top + 1);
    }

    /** True when el sits within c's support zone. */
    private boolean over(Coin el, Coin c) {
        // The reach is measured from the lower coin. For example, a coin supports within 7.15
        // units, and the test is strict.
        double dx = el.x - c.x, dy = el.y - c.y, reach = SUPPORT * c.r();
        return dx * dx + dy * dy < reach * reach;
    }

    /** Move every stacked coin with the average motion of the coins
     *  beneath it; a coin with nothing under it drops a layer. */
    private void carry() {
        // Layers are processed bottom-up, so a layer-2 coin follows layer-1 motion that already
        // includes this tick's carry.
        for (int layer = 1; layer <= MAX_LAYER; layer++) {
            for (Coin coin : coins) {
                if (coin.level == FALLING || coin.layer != layer) continue;
                double mx = 0, my = 0;
                int under = 0;
                for (Coin c : coins) {
                    if (c.level != coin.level || c.layer != layer - 1
                            || c.type == CAPSULE || !over(coin, c)) continue;
                    mx += c.x - c.ox;
                    my += c.y - c.oy;
                    under++;
                }
                if (under > 0) {
                    coin.x += mx / under;
                    coin.y += my / under;
                } else {
                    // An unsupported coin drops one layer, then no higher than what it actually
                    // rests over. A coin at layer 1 falls to 0.
                    coin.layer--;
                    if (coin.layer > 0) coin.layer = Math.min(coin.layer, landingLayer(coin));
                }
            }
        }
    }

    private void relax(double p) {
        int n = coins.size();
        // This is a fixed eight passes, so some overlap can remain after a crowded tick.
        for (int it = 0; it < 8; it++) {
            for (int i = 0; i < n; i++) {
                Coin a = coins.get(i);
                if (a.level == FALLING) continue;
                for (int j = i + 1; j < n; j++) {
                    Coin b = coins.get(j);
                    // Only coins on the same level and layer collide;
                    // capsules collide with every layer.
                    if (b.level != a.level || (b.layer != a.layer && a.type != CAPSULE && b.type != CAPSULE)) continue;
                    double dx = b.x - a.x, dy = b.y - a.y, min = a.r() + b.r();
                    double d2 = dx * dx + dy * dy;
                    if (d2 >= min * min) continue;
                    double d = Math.sqrt(d2);
                    // For coincident centres, the push direction comes from the two ids, so the
                    // same pair always separates the same way. dx ranges over -0.25..0.35.
                    if (d < 1e-6) {
                        double jitter = ((a.id * 31 + b.id * 17) % 7 - 3) * 0.1;
                        dx = jitter + 0.05;
                        dy = 0.1;
                        d = Math.sqrt(dx * dx + dy * dy);
                    }
                    double push = min - d;
                    // Capsules are light: coins dominate them (mass ratio).
                    double wa = a.type == CAPSULE ? 0.35 : 1.0;
                    double wb = b.type == CAPSULE ? 0.35 : 1.0;
                    // Each coin moves by the other's weight share. For coin vs capsule, the coin
                    // moves about 26% of the overlap and the capsule about 74%.
                    double sa = push * wb / (wa + wb), sb = push * wa / (wa + wb);
                    a.x -= dx / d * sa;
                    a.y -= dy / d * sa;
                    b.x += dx / d * sb;
                    b.y += dy / d * sb;
                }
            }
            for (int i = 0; i < n; i++) {
                Coin coin = coins.get(i);
                if (coin.level == FALLING) continue;
                double r = coin.r();
                // Coins are kept inside the side walls. Shelf coins stay behind UPPER_WALL and
                // table coins stay ahead of the pusher face.
                coin.x = Math.max(r, Math.min(W - r, coin.x));
                if (coin.level == SHELF) coin.y = Math.max(UPPER_WALL + r, coin.y);
                else coin.y = Math.max(p + r, coin.y);
            }
        }
    }
}
