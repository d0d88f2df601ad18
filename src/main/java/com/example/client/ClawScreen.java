/*
 * Runs one client-side claw-machine round and animates it. requestStart sends a start request,
 * onStarted begins a timed steering window in which movement keys move the claw and its position
 * is streamed at a limited rate, and drop sends the final position; update also calls drop when
 * the time runs out. onResult stores what the server reported, and the drop animation replays that
 * result against the pit as it was before the grab. Each frame, extractRenderState advances update
 * and then draws the pit through a simple perspective projection (sx, sy, scaleAt), with prizes
 * and claw sorted by depth. The pit is a flat list of triples: kind, x in tenths, z in tenths.
 * layout and nextLayout hold that list for the replay and for the pit after the grab.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ClawRules;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.network.ClawNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Claw machine gameplay, drawn as a perspective view into the pit. The server decides
 * every grab; this screen only animates what the {@code ClawResultPayload} told it.
 */
public class ClawScreen extends Screen {
	/**
	 * FW and FH are the pit viewport size in GUI pixels. BOARD_W is used both to decide whether
	 * the prize board fits and to draw it.
	 */
	private static final int FW = 220, FH = 150, PANEL_H = 26, BOARD_W = 104;
	/** Projection: how much heights flatten and prizes shrink towards the back of the pit. */
	private static final float TILT = 0.25f, SHRINK = 0.3f;
	/**
	 * STEER_SECS is the steering time limit. TOP_H is the claw's resting height, in the same
	 * height units that sy() flattens with depth.
	 */
	private static final float STEER_SECS = 15f, TOP_H = 64f;
	/**
	 * STEER_SEND_MS is the minimum gap between steer packets. PIT_GRACE_MS is how long after
	 * finish() pit() keeps showing the replay layout instead of the world block's layout.
	 */
	private static final long STEER_SEND_MS = 60, PIT_GRACE_MS = 1500;
	/** Phases of the drop animation, in order. */
	private static final long LAND_MS = 750, GRAB_MS = 300, LIFT_MS = 750, TRAVEL_MS = 900, RELEASE_MS = 350;
	/**
	 * Used for the local affordability check and as the amount shown in messages. The start reply
	 * can still refuse the round.
	 */
	private static final int PLAY_COST = ArcadeEconomy.CLAW_COST;

	/**
	 * requestStart moves IDLE or DONE to STARTING, onStarted moves it to STEER, drop moves it to
	 * DROP, and finish moves it to DONE. A refused start or a 4 s timeout returns STARTING to
	 * IDLE.
	 */
	private enum Phase { IDLE, STARTING, STEER, DROP, DONE }
	private static final int[] CONFETTI = {0xFFFF3EC8, 0xFF3EF0FF, 0xFFFFE066, 0xFF7CFF5A, 0xFFB46CFF, 0xFFFFFFFF};

	/**
	 * Identifies this machine. Start and result payloads whose pos differs are ignored.
	 */
	private final BlockPos pos;
	private final Random random = new Random();

	/**
	 * Flat list of (kind, x*10, z*10) triples. It is replaced by the snapshot taken at drop, by
	 * the result's pre-grab pit, and finally by nextLayout.
	 */
	private List<Integer> layout;
	/**
	 * The pit after the grab, taken from the result. It is applied at the end of finish() or at
	 * the next requestStart, whichever comes first.
	 */
	private List<Integer> nextLayout;
	private Phase phase = Phase.IDLE;
	/**
	 * token comes from the start reply, goes out with every steer and drop packet, and is zeroed
	 * once the drop is sent. finishMs starts at -10 s so the grace window in pit() has already
	 * expired before the first finish.
	 */
	private long token, startMs, startRequestMs, dropMs, finishMs = -10_000L;

	/**
	 * clawX and clawZ are clamped to 0..PIT_W and 0..PIT_D. dropX and dropZ freeze the position at
	 * the moment of the drop for the whole replay.
	 */
	private float clawX = ClawRules.START_X, clawZ = ClawRules.START_Z, dropX, dropZ;
	/**
	 * resultIn holds the DROP animation at the bottom until it becomes true. accepted decides
	 * whether finish() reports a rejection.
	 */
	private boolean resultIn, accepted;
	/**
	 * Slot index (triple number) of the grabbed prize, or -1 when nothing was grabbed.
	 */
	private int grabbed = -1;
	private boolean slipped;
	private String prizeWon = "";
	private int prizeWonKind = -1;
	private String message = "";
	private boolean messageBad;

	/**
	 * Time of the previous update(); the difference gives the frame delta.
	 */
	private long lastFrameMs = ArcadeFrame.now();
	/**
	 * Indexed by keyIndex. A movement key held when the screen opens is never set, because only
	 * keyPressed sets these flags.
	 */
	private final boolean[] held = new boolean[4]; // A D W S
	private long lastMoveSoundMs, lastSteerSendMs;
	/**
	 * Starts at -1, which no clamped position equals, so the first steering frame always sends.
	 */
	private float sentX = -1, sentZ = -1;
	/**
	 * Remembers the last countdown second that beeped, so each of the final three seconds beeps
	 * once.
	 */
	private int lastBeepSecond = -1;
	private long lastMotorMs;
	/**
	 * Makes the landing shake fire once per drop even though update runs every frame.
	 */
	private boolean bottomHit;
	/**
	 * Spring state for the cable swing. lastClawX supplies the sideways speed used to drive it.
	 */
	private float lean, leanVel, lastClawX = ClawRules.START_X;
	/**
	 * shakeUntil and shakeAmp are merged by shake() and read by extractRenderState.
	 */
	private long shakeUntil;
	private float shakeAmp;
	/**
	 * ttl is counted down in milliseconds. Index 4 holds a CONFETTI index stored as a float.
	 */
	private final List<float[]> confetti = new ArrayList<>(); // x, y, vx, vy, color, ttl-ms

	/**
	 * Top-left corner of the pit viewport, set in init() and used by every projection.
	 */
	private int x0, y0;
	/**
	 * -1 means the screen is too narrow for the prize board, and it is skipped.
	 */
	private int boardX = -1;

	/**
	 * Copies the layout, so later reassignments never write into the caller's list.
	 */
	public ClawScreen(BlockPos pos, List<Integer> layout) {
		super(Component.translatable("block.minigamesarcade.claw_machine"));
		this.pos = pos;
		this.layout = new ArrayList<>(layout);
	}

	@Override
	protected void init() {
		// The cabinet is the viewport plus an 8 px frame on each side, 236 px in total.
		int cabinetW = FW + 16;
		// The board is shown only if the width covers cabinet, 10 px gap, board and a 16 px
		// margin: 236+10+104+16 = 366 px.
		boolean board = this.width >= cabinetW + 10 + BOARD_W + 16;
		int totalW = cabinetW + (board ? BOARD_W + 10 : 0);
		int left = this.width / 2 - totalW / 2;
		x0 = left + 8;
		int totalH = 210;
		// Centres a 210 px tall block, keeps at least 4 px from the top, then moves below the
		// marquee.
		y0 = Math.max(4, this.height / 2 - totalH / 2) + ArcadeFrame.MARQUEE_H + 6;
		// Places the board 10 px to the right of the cabinet's right edge, x0 + FW + 8.
		boardX = board ? x0 + FW + 8 + 10 : -1;
	}

	// ── Audio routed through the UI bus ─────────────────────────────────────────
	private void play(SoundEvent sound, float pitch, float volume) {
		// forUI plays the sound without a position in the world, so volume does not depend on
		// where the player stands.
		this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
	}

	// ── Helpers ─────────────────────────────────────────────────────────────────
	private boolean canPlay() { return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= PLAY_COST; }

	/**
	 * Returns null when there is no client level, or when the block at pos is not a claw machine.
	 */
	private ClawMachineBlockEntity machine() {
		return this.minecraft == null || this.minecraft.level == null
				? null
				: this.minecraft.level.getBlockEntity(pos) instanceof ClawMachineBlockEntity be ? be : null;
	}

	/**
	 * Reports false when the block entity cannot be found, so a missing block never blocks a start
	 * locally.
	 */
	private boolean soldOut() { ClawMachineBlockEntity be = machine(); return be != null && be.soldOut(); }

	/** The prizes currently in the pit: the world block's while it is stocked, otherwise
	 *  {@code layout}, which is also kept during the drop and shortly after it. */
	private List<Integer> pit() {
		// The replay layout stays in view for PIT_GRACE_MS after finish(), so the pit does not
		// jump the moment the animation ends.
		boolean grace = phase == Phase.DONE && ArcadeFrame.now() - finishMs < PIT_GRACE_MS;
		// During DROP, and within the grace window, the screen's own layout is authoritative even
		// if the world block is stocked.
		if (phase != Phase.DROP && !grace) {
			ClawMachineBlockEntity be = machine();
			if (be != null && be.stocked()) return be.layout();
		}
		return layout;
	}

	/** {@code m:ss} until the restock, from the world block's deadline. */
	private String restockIn() {
		// Returns an empty string when the block or level is unavailable.
		ClawMachineBlockEntity be = machine();
		if (be == null || this.minecraft.level == null) return "";
		long ticks = Math.max(0, be.nextRestock() - this.minecraft.level.getGameTime());
		// Converts ticks to seconds at 20 per second, rounding up. For example, 1201 ticks gives
		// 61 s, shown as "1:01".
		long secs = (ticks + 19) / 20;
		return String.format("%d:%02d", secs / 60, secs % 60);
	}

	private void shake(float amp, long ms) {
		// Overlapping shakes keep the larger amplitude and the later end time, so a weak shake
		// never cuts a strong one short.
		shakeAmp = Math.max(shakeAmp, amp);
		shakeUntil = Math.max(shakeUntil, ArcadeFrame.now() + ms);
	}

	// ── Flow ────────────────────────────────────────────────────────────────────
	private void requestStart() {
		// Ignored while a round is starting, steering or dropping. keyPressed applies a further
		// delay after DONE.
		if (phase != Phase.IDLE && phase != Phase.DONE) return;
		// Sold-out and funds are checked locally first, so no packet is sent for a round that
		// would be refused anyway.
		if (soldOut()) {
			message = Component.translatable("minigamesarcade.claw.sold_out").getString();
			messageBad = true;
			play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
			return;
		}
		if (!canPlay()) {
			message = Component.translatable("minigamesarcade.coin.need", PLAY_COST).getString();
			messageBad = true;
			play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
			return;
		}
		// If the previous result's pit has not been applied yet, apply it before the new round
		// starts.
		if (nextLayout != null) {
			layout = nextLayout;
			nextLayout = null;
		}
		phase = Phase.STARTING;
		startRequestMs = ArcadeFrame.now();
		message = "";
		prizeWonKind = -1;
		play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.6f, 0.5f);
		// The reply arrives in onStarted. If none comes within 4000 ms, update() returns the
		// screen to IDLE.
		ClientPlayNetworking.send(new ClawNetworking.ClawStartPayload(pos));
	}

	public void onStarted(ClawNetworking.ClawStartedPayload payload) {
		// Drops stale replies, including a late reply that arrives after the timeout has already
		// reset the phase.
		if (!payload.pos().equals(pos) || phase != Phase.STARTING) return;
		if (!payload.ok()) {
			phase = Phase.IDLE;
			messageBad = true;
			// Maps the failure status to a message key. Any unknown status falls back to the
			// invalid-coin message.
			String key = switch (payload.status()) {
				case ClawNetworking.START_SOLD_OUT -> "minigamesarcade.claw.sold_out";
				case ClawNetworking.START_BUSY -> "minigamesarcade.claw.busy";
				case ClawNetworking.START_NO_FUNDS -> "minigamesarcade.coin.need";
				default -> "minigamesarcade.coin.invalid";
			};
			// PLAY_COST is passed as an argument for every key, including those whose text may not
			// use it.
			message = Component.translatable(key, PLAY_COST).getString();
			play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
			return;
		}
		// Every per-round field is reset here rather than at drop, so the previous result stays
		// visible until a new round really begins.
		token = payload.token();
		phase = Phase.STEER;
		startMs = ArcadeFrame.now();
		clawX = ClawRules.START_X;
		clawZ = ClawRules.START_Z;
		lastClawX = clawX;
		resultIn = false;
		grabbed = -1;
		slipped = false;
		prizeWon = "";
		lastBeepSecond = -1;
		sentX = -1; // first frame of steering always sends
		// The world-side state is told about the start position immediately, before any steer
		// packet goes out.
		ClawWorldState.localSteer(pos, clawX, clawZ);
		play(SoundEvents.NOTE_BLOCK_BIT.value(), 1.0f, 0.5f);
		play(SoundEvents.NOTE_BLOCK_BIT.value(), 1.5f, 0.4f);
	}

	private void drop() {
		if (phase != Phase.STEER) return;
		// Lock the pit as seen for the rest of the replay.
		layout = new ArrayList<>(pit());
		// The phase must change after the snapshot above: once it is DROP, pit() returns layout
		// itself instead of the world block's pit.
		phase = Phase.DROP;
		dropMs = ArcadeFrame.now();
		dropX = clawX;
		dropZ = clawZ;
		bottomHit = false;
		play(SoundEvents.PISTON_EXTEND, 1.6f, 0.4f);
		// Position goes in tenths, rounded. For example, 12.34 is sent as 123.
		ClientPlayNetworking.send(new ClawNetworking.ClawDropPayload(pos, token, Math.round(dropX * 10), Math.round(dropZ * 10)));
		token = 0; // the token is spent
	}

	/**
	 * No phase check. A result for this pos is stored even if it arrives after the drop animation
	 * has already been held or finished.
	 */
	public void onResult(ClawNetworking.ClawResultPayload p) {
		if (!p.pos().equals(pos)) return;
		resultIn = true;
		accepted = p.accepted();
		// grabbed indexes triples in the before list, so it is valid against the layout set just
		// below it.
		grabbed = p.grabbed();
		slipped = p.slipped();
		// An empty prize id means nothing was won, and finish() picks its message on that basis.
		prizeWon = p.prize();
		// Replay against the pit as it was before the grab; the server's new pit follows.
		layout = new ArrayList<>(p.before());
		nextLayout = new ArrayList<>(p.layout());
		// Kind of the grabbed prize, for the reveal.
		prizeWonKind = grabbed >= 0 && grabbed * 3 < layout.size() ? layout.get(grabbed * 3) : -1;
	}

	/**
	 * Closing the screen mid-steer sends the drop at the current position. Without this, the
	 * round's token would never be spent.
	 */
	@Override
	public void removed() {
		// Closing while steering drops the claw where it is.
		if (phase == Phase.STEER && token != 0) drop();
		super.removed();
	}

	// ── Input ───────────────────────────────────────────────────────────────────
	private static int keyIndex(int key) {
		// WASD and the arrow keys share held slots, so either set steers.
		return switch (key) {
			case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> 0;
			case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> 1;
			case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> 2;
			case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> 3;
			default -> -1;
		};
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = event.key();
		// Escape is handled before the movement keys and always closes the screen, which in STEER
		// triggers the drop through removed().
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			this.onClose();
			return true;
		}
		int idx = keyIndex(key);
		// Movement keys are consumed in every phase, but they only move the claw during STEER.
		if (idx >= 0) {
			held[idx] = true;
			return true;
		}
		// In DONE, a restart is ignored until 3350 ms after dropMs. finish() cannot run before
		// 3050 ms after dropMs, so this also blocks an accidental double press.
		if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
			if (phase == Phase.STEER) {
				drop();
			} else if (phase == Phase.IDLE
					|| (phase == Phase.DONE && ArcadeFrame.now() - dropMs > 3350)) {
				requestStart();
			}
			return true;
		}
		// Any other key falls through to the default screen handling.
		return super.keyPressed(event);
	}

	@Override
	public boolean keyReleased(KeyEvent event) {
		int idx = keyIndex(event.key());
		if (idx >= 0) {
			held[idx] = false;
			return true;
		}
		return super.keyReleased(event);
	}

	// ── Animation ───────────────────────────────────────────────────────────────
	private void update(long now) {
		// The frame delta is capped at 0.1 s, so after a stall the claw moves at most 31.04 × 0.1
		// ≈ 3.1 units in one frame.
		float dt = Math.min(0.1f, (now - lastFrameMs) / 1000f);
		lastFrameMs = now;

		// Gives up on the start request after 4 s without a reply.
		if (phase == Phase.STARTING && now - startRequestMs > 4000) {
			phase = Phase.IDLE;
			message = Component.translatable("minigamesarcade.coin.no_response").getString();
			messageBad = true;
		}

		if (phase == Phase.STEER) {
			// Holding left and right together cancels to 0.
			float dx = (held[1] ? 1 : 0) - (held[0] ? 1 : 0);
			// W increases z, which moves the claw toward the back wall, since depth 0 is the front
			// rail.
			float dz = (held[2] ? 1 : 0) - (held[3] ? 1 : 0);
			float speed = 31.04f;
			// Clamping keeps the claw inside the pit, and so also keeps sentX at -1 distinct from
			// any real position.
			clawX = Math.max(0, Math.min(ClawRules.PIT_W, clawX + dx * speed * dt));
			clawZ = Math.max(0, Math.min(ClawRules.PIT_D, clawZ + dz * speed * dt));
			// The movement tick sound plays at most once every 140 ms.
			if ((dx != 0 || dz != 0) && now - lastMoveSoundMs > 140) {
				lastMoveSoundMs = now;
				play(SoundEvents.NOTE_BLOCK_HAT.value(), 0.6f, 0.12f);
			}
			ClawWorldState.localSteer(pos, clawX, clawZ);
			// Stream the position, rate-limited and only when it changed; the drop carries
			// the final position anyway.
			if (now - lastSteerSendMs >= STEER_SEND_MS && (clawX != sentX || clawZ != sentZ)) {
				// A packet is sent only when at least STEER_SEND_MS have passed and the position
				// differs from the last one sent.
				lastSteerSendMs = now;
				sentX = clawX;
				sentZ = clawZ;
				// Uses the same tenths encoding as the drop packet.
				ClientPlayNetworking.send(new ClawNetworking.ClawSteerPayload(pos, token, Math.round(clawX * 10), Math.round(clawZ * 10)));
			}
			// Milliseconds left, rounded up to whole seconds. 2001 ms gives 3 and 2000 ms gives 2.
			// Pitch rises from 1.2 to 1.45 to 1.7 over the last three seconds.
			long left = Math.round(STEER_SECS * 1000) - (now - startMs);
			int sec = (int) ((left + 999) / 1000);
			if (sec <= 3 && sec >= 1 && sec != lastBeepSecond) {
				lastBeepSecond = sec;
				play(SoundEvents.NOTE_BLOCK_PLING.value(), 1.2f + (3 - sec) * 0.25f, 0.45f);
			}
			// Time-out drop. It takes the same path as a key press, so the position and token are
			// sent once.
			if (now - startMs >= Math.round(STEER_SECS * 1000)) drop();
		}

		if (phase == Phase.DROP) {
			// t is the time since the drop began; every animation phase is measured against it.
			long t = now - dropMs;
			// The end of the grab phase, where the claw waits for the server.
			long hold = LAND_MS + GRAB_MS;
			// Pushing dropMs forward pins t at the hold point, so lift, travel and release are
			// timed from when the result arrives, not from the press.
			if (!resultIn && t > hold) {
				// Hold the claw at the bottom until the server's result arrives.
				dropMs = now - hold;
			} else if (t < LAND_MS + GRAB_MS + LIFT_MS + TRAVEL_MS + RELEASE_MS) {
				// The motor ticks while the claw descends and while it lifts and travels, but not
				// during the grab or the release.
				boolean moving = t < LAND_MS
						|| (t > LAND_MS + GRAB_MS && t < LAND_MS + GRAB_MS + LIFT_MS + TRAVEL_MS);
				if (moving && now - lastMotorMs > 95) {
					lastMotorMs = now;
					// During the descent the pitch rises linearly from 0.7 to 1.2. Afterwards it
					// stays at 1.1.
					float pitch = t < LAND_MS ? 0.7f + 0.5f * (t / (float) LAND_MS) : 1.1f;
					play(SoundEvents.NOTE_BLOCK_HAT.value(), pitch, 0.1f);
				}
				// A small shake when the claw touches the floor, once per drop.
				if (!bottomHit && t >= LAND_MS) {
					bottomHit = true;
					shake(1.5f, 160);
				}
			} else {
				// Runs once, because finish() changes the phase away from DROP.
				finish();
			}
		}

		// Spring-damped swing driven by the claw's sideways speed.
		float vx = dt > 0 ? (clawX - lastClawX) / dt : 0f;
		// Speed is measured before lastClawX moves forward, so the drop replay (which does not
		// change clawX) brings the swing to rest.
		lastClawX = clawX;
		// Damped spring: acceleration = −0.35·vx − 60·lean − 6·leanVel. The velocity is updated
		// first, then lean uses the new velocity.
		leanVel += (-vx * 0.35f - lean * 60f - leanVel * 6f) * dt;
		// lean is clamped to ±6 px before drawClaw scales it by depth.
		lean = Math.max(-6f, Math.min(6f, lean + leanVel * dt));

		// Iterating backwards lets finished pieces be removed without skipping the next one.
		for (int i = confetti.size() - 1; i >= 0; i--) {
			float[] c = confetti.get(i);
			c[0] += c[2] * dt;
			c[1] += c[3] * dt;
			// Screen y points down, so a positive vy makes pieces fall.
			c[3] += 160f * dt; // gravity
			c[2] *= 0.985f;
			// ttl drops by real milliseconds, and a piece is removed at or below 0.
			c[5] -= dt * 1000f;
			if (c[5] <= 0) confetti.remove(i);
		}
	}

	/** Distance to the nearest prize and that prize's grab radius, or null for an empty pit. */
	private float[] nearest(List<Integer> pit, float x, float z) {
		// Returns the distance and the grab radius of the single closest prize. The radius is not
		// taken from whichever prize is most within reach.
		float best = Float.MAX_VALUE;
		float radius = 0f;
		List<ArcadeEconomy.ClawPrize> prizes = ArcadeEconomy.clawPrizes();
		// Only complete triples are read; a trailing partial triple is ignored.
		for (int i = 0; i + 2 < pit.size(); i += 3) {
			float d = (float) Math.hypot(pit.get(i + 1) / 10f - x, pit.get(i + 2) / 10f - z);
			if (d < best) {
				best = d;
				int k = pit.get(i);
				// Unknown kinds fall back to the default GRAB_RADIUS instead of failing.
				radius = k >= 0 && k < prizes.size() ? ClawRules.grabRadius(prizes.get(k).grip()) : ClawRules.GRAB_RADIUS;
			}
		}
		// null when the pit has no complete triple.
		return best == Float.MAX_VALUE ? null : new float[] { best, radius };
	}

	private void finish() {
		phase = Phase.DONE;
		finishMs = ArcadeFrame.now();
		// The checks run in order: rejection first, then a win, then a slip, then a near miss or a
		// miss.
		if (!accepted) {
			message = Component.translatable("minigamesarcade.claw.rejected").getString();
			messageBad = true;
		} else if (!prizeWon.isEmpty()) {
			message = Component.translatable("minigamesarcade.claw.won",
					Component.translatable("minigamesarcade.claw.prize." + prizeWon)).getString();
			messageBad = false;
			// Arpeggio + confetti burst from the chute.
			float[] notes = { 1.0f, 1.26f, 1.5f, 2.0f };
			for (float n : notes) play(SoundEvents.NOTE_BLOCK_PLING.value(), n, 0.5f);
			shake(3f, 380);
			// The confetti starts at the centre of the chute's width, at the floor height for
			// depth 8.
			float cx = (sx(0, 0) + sx(ClawRules.CHUTE, 0)) / 2f, cy = sy(8, 0);
			for (int i = 0; i < 60; i++) {
				// The angle is straight up (−π/2) plus or minus 1.1 rad, so the burst fans upward.
				double a = -Math.PI / 2 + (random.nextDouble() - 0.5) * 2.2;
				// Speed is 60–200 px/s. The last value is a lifetime of 900–1800 ms.
				float sp = 60 + random.nextFloat() * 140;
				confetti.add(new float[] { cx, cy, (float) Math.cos(a) * sp, (float) Math.sin(a) * sp,
						random.nextInt(CONFETTI.length), 900 + random.nextFloat() * 900 });
			}
		} else if (slipped) {
			message = Component.translatable("minigamesarcade.claw.slipped").getString();
			messageBad = true;
			play(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.8f, 0.5f);
		} else {
			// layout is still the pre-grab pit from onResult at this point, so the near-miss test
			// measures against the prizes the player aimed at.
			float[] near = nearest(layout, dropX, dropZ);
			boolean close = near != null && near[0] < near[1];
			message = Component.translatable(close ? "minigamesarcade.claw.near_miss"
					: "minigamesarcade.claw.missed").getString();
			messageBad = true;
			play(SoundEvents.NOTE_BLOCK_BASS.value(), close ? 1.0f : 0.8f, 0.5f);
		}
		// Applied last, so every check above still sees the pre-grab pit.
		if (nextLayout != null) {
			layout = nextLayout;
			nextLayout = null;
		}
	}

	// ── Projection ──────────────────────────────────────────────────────────────
	/** 0 at the front rail, 1 at the back wall. */
	private float depth(float z) { return Math.max(0, Math.min(1, z / ClawRules.PIT_D)); }

	/**
	 * The pit's drawn width is FW−20 = 200 px at the front and 144 px at the back. For example, x
	 * = PIT_W at the front maps to x0 + 110 + 100 = x0 + 210.
	 */
	private float sx(float x, float z) {
		float d = depth(z);
		float w = FW - 20 - 56 * d; // narrower towards the back
		return x0 + FW / 2f + (x / ClawRules.PIT_W - 0.5f) * w;
	}

	/**
	 * The floor sits at FH−14 = 136 px at the front and 78 px at the back. Heights are flattened
	 * by up to TILT (25%) at the back wall.
	 */
	private float sy(float z, float h) {
		float d = depth(z);
		float floor = FH - 14 - 58 * d; // floor rises towards the back
		float lift = h * (1 - TILT * d);
		return y0 + floor - lift;
	}

	/** Perspective scale factor at depth z (items and claws shrink with distance). */
	private float scaleAt(float z) { return 1 - SHRINK * depth(z); }

	// ── Rendering ───────────────────────────────────────────────────────────────
	private record Draw(float z, Runnable r) {}

	/**
	 * update() runs here, so game state advances once per rendered frame and stops when the screen
	 * is not drawn.
	 */
	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		long now = ArcadeFrame.now();
		update(now);
		int x1 = x0 + FW, y1 = y0 + FH;
		ArcadeFrame.drawCabinet(g, this.font, x0, y0, x1, y1, Component.translatable("minigamesarcade.claw.marquee").getString(), PANEL_H);

		// Clips the pit drawing, and the shake offset, to the viewport.
		g.enableScissor(x0, y0, x1, y1);
		// Machine shake — affects the view, not gameplay.
		g.pose().pushMatrix();
		if (now < shakeUntil) {
			// Amplitude fades over the last 380 ms. A longer shake holds full strength until it
			// enters that window.
			float k = (shakeUntil - now) / 380f;
			g.pose().translate((float) Math.sin(now / 17.0) * shakeAmp * Math.min(1, k),
					(float) Math.cos(now / 23.0) * shakeAmp * 0.6f * Math.min(1, k));
		} else shakeAmp = 0;
		drawPit(g, now);
		g.pose().popMatrix();
		g.disableScissor();

		// The overlay, confetti and CRT layer are drawn in a later stratum, above the pit.
		g.nextStratum();
		drawOverlay(g, now);
		drawConfetti(g);
		ArcadeFrame.drawCrt(g, x0, y0, x1, y1);
		drawPanel(g, y1 + 6, now);

		// The prize board is drawn only when init() found room for it.
		if (boardX >= 0) drawPrizeList(g, boardX, y0 - 4, now);
		super.extractRenderState(g, mouseX, mouseY, partialTick);
	}

	/** Claw pose in world space: {x, z, h, grip-open fraction}. */
	private float[] clawPose(long now) {
		// Outside DROP the claw hovers at TOP_H at the live position. It bobs gently except while
		// steering.
		if (phase != Phase.DROP) {
			float bob = phase == Phase.STEER ? 0 : (float) Math.sin(now / 600.0) * 1.5f;
			// The fourth value, how open the grip is, reads 1 while steering and 0.3 when idle.
			return new float[] { clawX, clawZ, TOP_H + bob, phase == Phase.STEER ? 1f : 0.3f };
		}
		long t = now - dropMs;
		float x = dropX, z = dropZ, h, open = 1f;
		if (t < LAND_MS) {
			float p = t / (float) LAND_MS;
			// Ease-in fall: at p = 0.5 the height is 64·0.75 = 48.
			h = TOP_H * (1 - p * p);
		} else if (t < LAND_MS + GRAB_MS) {
			h = 0;
			float p = (t - LAND_MS) / (float) GRAB_MS;
			// The grip closes linearly from fully open to shut while the claw rests on the floor.
			open = 1 - p;
		} else if (t < LAND_MS + GRAB_MS + LIFT_MS) {
			float p = (t - LAND_MS - GRAB_MS) / (float) LIFT_MS;
			// Ease-out rise, the mirror of the fall. With a prize the grip stays slightly open and
			// the claw sways.
			h = TOP_H * (1 - (1 - p) * (1 - p));
			open = grabbed >= 0 ? 0.25f : 0f;
			if (grabbed >= 0) x += (float) Math.sin(t / 45.0) * 0.8f; // prize swing
		} else if (t < LAND_MS + GRAB_MS + LIFT_MS + TRAVEL_MS) {
			float p = (t - LAND_MS - GRAB_MS - LIFT_MS) / (float) TRAVEL_MS;
			// Smoothstep gives zero speed at both ends of the trip to the chute.
			p = p * p * (3 - 2 * p); // smoothstep
			x = dropX + (ClawRules.CHUTE_X - dropX) * p;
			z = dropZ + (ClawRules.CHUTE_Z - dropZ) * p;
			h = TOP_H;
			// After a slip the grip shows shut, because the prize has already fallen.
			open = grabbed >= 0 && !slipped ? 0.25f : 0f;
		} else {
			x = ClawRules.CHUTE_X;
			z = ClawRules.CHUTE_Z;
			h = TOP_H;
			// The grip reopens over RELEASE_MS above the chute.
			open = Math.min(1f, (t - LAND_MS - GRAB_MS - LIFT_MS - TRAVEL_MS) / (float) RELEASE_MS);
		}
		return new float[] { x, z, h, open };
	}

	private void drawPit(GuiGraphicsExtractor g, long now) {
		// Back wall up behind the rails.
		g.fillGradient(x0, y0, x0 + FW, y0 + (int) (sy(ClawRules.PIT_D, 0) - y0), 0xFF2A0E3E, 0xFF14081F);
		// Floor.
		float wl = sx(0, ClawRules.PIT_D), wr = sx(ClawRules.PIT_W, ClawRules.PIT_D);
		float fl = sx(0, 0), fr = sx(ClawRules.PIT_W, 0);
		float backY = sy(ClawRules.PIT_D, 0), frontY = sy(0, 0);
		// Fills one row per pixel, interpolating the edges from the narrow back to the wide front,
		// so the floor forms a trapezoid.
		for (int y = (int) backY; y < (int) frontY; y++) {
			float p = (y - backY) / (frontY - backY);
			int l = Math.round(wl + (fl - wl) * p), r = Math.round(wr + (fr - wr) * p);
			int c = ArcadeFrame.lerpColor(0xFF1B0B2B, 0xFF3A1458, p);
			g.fill(l, y, r, y + 1, c);
		}
		// 11 lines run front to back and 7 lines run across, forming the floor grid.
		for (int i = 0; i <= 10; i++) {
			float x = ClawRules.PIT_W * i / 10f;
			line(g, sx(x, 0), frontY, sx(x, ClawRules.PIT_D), backY, 0x18FF3EC8);
		}
		for (int i = 0; i <= 6; i++) {
			float z = ClawRules.PIT_D * i / 6f, y = sy(z, 0);
			g.fill(Math.round(sx(0, z)), Math.round(y), Math.round(sx(ClawRules.PIT_W, z)), Math.round(y) + 1, 0x18FF3EC8);
		}
		// Prize chute in the front-left corner.
		float cx0 = sx(0, 0), cx1 = sx(ClawRules.CHUTE, 0), cy0 = sy(ClawRules.CHUTE, 0);
		// The chute spans x from 0 to CHUTE at the front and depth from 0 to CHUTE, and its
		// outline alternates colour every 300 ms.
		g.fill(Math.round(cx0), Math.round(cy0), Math.round(cx1), Math.round(frontY), 0xFF000000);
		g.outline(Math.round(cx0), Math.round(cy0), Math.round(cx1 - cx0), Math.round(frontY - cy0),
				(now / 300) % 2 == 0 ? 0xFFFFD54F : 0xFFFFB74D);
		ArcadeFrame.scaledText(g, this.font, "PRIZE", (cx0 + cx1) / 2f, cy0 + 3, 0.6f, 0xFFFFD54F, true);

		// The pose is computed once and shared by the shadow, the beam, the grabbed prize and the
		// claw.
		float[] claw = clawPose(now);
		long t = now - dropMs;
		long riseStart = LAND_MS + GRAB_MS;
		long slipAt = ClawRules.SLIP_AT;
		List<Integer> pit = pit();

		// Shadow under the head.
		float shx = sx(claw[0], claw[1]), shy = sy(claw[1], 0);
		// The shadow under the head shrinks with depth like every other element.
		float ss = scaleAt(claw[1]);
		g.fill(Math.round(shx - 7 * ss), Math.round(shy - 1), Math.round(shx + 7 * ss), Math.round(shy + 2), 0x80000000);
		// Dotted beam from the rail down to the head while steering.
		if (phase == Phase.STEER) {
			// A dot every 6 height units from 4 up to the head.
			for (float hh = 4; hh < claw[2]; hh += 6) {
				int yy = Math.round(sy(claw[1], hh));
				g.fill(Math.round(shx), yy, Math.round(shx) + 1, yy + 2, 0x40FFFFFF);
			}
			// Footprint so you see where the claw will land.
			g.outline(Math.round(shx - 6 * ss), Math.round(shy - 2), Math.round(12 * ss), 5, 0x90FFD54F);
			// Ring under the nearest prize in grab range. Colour keys off how deep inside
			// the grab circle the head sits.
			drawTargetRing(g, pit, claw[0], claw[1], now);
		}

		// Prizes + claw as depth-sorted drawables (back first). z = logical depth; the
		// scale handles visual size, so the sort is by z alone.
		List<Draw> draws = new ArrayList<>();
		// slot is the triple number, which is the same numbering grabbed and nextLayout use.
		for (int i = 0; i + 2 < pit.size(); i += 3) {
			int slot = i / 3;
			int kind = pit.get(i);
			float px = pit.get(i + 1) / 10f, pz = pit.get(i + 2) / 10f;
			ItemStack icon = iconFor(kind);
			// The grabbed prize leaves its floor spot only once the result is in and the lift has
			// begun. Before that it is drawn resting.
			if (phase == Phase.DROP && slot == grabbed && resultIn && t > riseStart) {
				boolean falling = slipped && t > slipAt;
				if (falling) {
					// Arc back into the pit, to where the server says it lands.
					float fp = Math.min(1, (t - slipAt) / 350f);
					// The fall starts from where the claw was at SLIP_AT.
					float[] at = clawPose(dropMs + slipAt);
					int nk = slot * 3;
					// The prize lands at the same slot's position in the new pit, or stays where
					// it was if that slot is absent.
					float tx = nextLayout != null && nk + 2 < nextLayout.size() ? nextLayout.get(nk + 1) / 10f : px;
					float tz = nextLayout != null && nk + 2 < nextLayout.size() ? nextLayout.get(nk + 2) / 10f : pz;
					float fx = at[0] + (tx - at[0]) * fp, fz = at[1] + (tz - at[1]) * fp;
					// The height eases down over 350 ms and adds a small wobble in the last 15% of
					// the fall.
					float fh = at[2] * (1 - fp * fp) + (fp > 0.85f ? (float) Math.sin((fp - 0.85f) * 40f) * 2f : 0);
					draws.add(new Draw(fz, () -> drawPrize(g, icon, fx, fz, Math.max(0, fh))));
				} else {
					// Rides the claw: swing arc up, slide to the chute, fall out the door.
					boolean released = t > riseStart + LIFT_MS + TRAVEL_MS;
					// After travel ends, the prize drops from the head at the chute, up to 80
					// units in RELEASE_MS, and stops at −20.
					if (released) {
						float rp = Math.min(1, (t - riseStart - LIFT_MS - TRAVEL_MS) / (float) RELEASE_MS);
						draws.add(new Draw(ClawRules.CHUTE_Z, () -> drawPrize(g, icon, ClawRules.CHUTE_X, ClawRules.CHUTE_Z,
								Math.max(-20, claw[2] - 10 - rp * 80))));
					} else {
						// While carried, the prize hangs 10 units below the head.
						draws.add(new Draw(claw[1], () -> drawPrize(g, icon, claw[0], claw[1], claw[2] - 10)));
					}
				}
			} else {
				// Prizes that are not animated sit on the floor at height 0.
				draws.add(new Draw(pz, () -> drawPrize(g, icon, px, pz, 0)));
			}
		}
		// The claw's depth is lowered slightly, so it sorts after, and draws over, a prize at the
		// same depth.
		draws.add(new Draw(claw[1] - 0.01f, () -> drawClaw(g, claw, now)));
		// Sorted by descending z, so the back wall is drawn first and front objects cover it.
		draws.sort(Comparator.<Draw>comparingDouble(d -> d.z()).reversed());
		for (Draw d : draws) d.r().run();

		// Glass glare down the left side.
		g.fillGradient(x0, y0, x0 + 73, y0 + FH, 0x10FFFFFF, 0x00FFFFFF);
		// A fixed strip of the glass glare.
		g.fill(x0 + 30, y0, x0 + 34, y0 + FH, 0x0CFFFFFF);
	}

	/**
	 * Finds the nearest prize and its index. If the claw is outside that prize's grab radius, no
	 * ring is drawn.
	 */
	private void drawTargetRing(GuiGraphicsExtractor g, List<Integer> pit, float cx, float cz, long now) {
		int best = -1;
		float bestD = Float.MAX_VALUE;
		for (int i = 0; i + 2 < pit.size(); i += 3) {
			float d = (float) Math.hypot(pit.get(i + 1) / 10f - cx, pit.get(i + 2) / 10f - cz);
			if (d < bestD) {
				bestD = d;
				best = i;
			}
		}
		if (best < 0) return;
		List<ArcadeEconomy.ClawPrize> prizes = ArcadeEconomy.clawPrizes();
		int kind = pit.get(best);
		float radius = kind >= 0 && kind < prizes.size() ? ClawRules.grabRadius(prizes.get(kind).grip()) : ClawRules.GRAB_RADIUS;
		if (bestD >= radius) return;
		float px = pit.get(best + 1) / 10f, pz = pit.get(best + 2) / 10f;
		float s = scaleAt(pz);
		float pulse = 0.5f + 0.5f * (float) Math.sin(now / 90.0);
		// Green when the distance is below 45% of the radius, amber otherwise.
		int col = bestD < radius * 0.45f ? 0xFF39FF6A : 0xFFFFD54F; // well inside vs near the edge
		int alpha = 0x60 + (int) (0x80 * pulse);
		float rx = (9 + 2 * pulse) * s, ry = 3 * s; // foreshortened ellipse on the floor
		float ox = sx(px, pz), oy = sy(pz, 0);
		// The ring is made of 24 single-pixel dots on a flattened ellipse.
		for (int k = 0; k < 24; k++) {
			double a = k * Math.PI * 2 / 24;
			g.fill(Math.round(ox + (float) Math.cos(a) * rx), Math.round(oy + (float) Math.sin(a) * ry),
					Math.round(ox + (float) Math.cos(a) * rx) + 1, Math.round(oy + (float) Math.sin(a) * ry) + 1,
					ArcadeFrame.withAlpha(col, alpha));
		}
	}

	/**
	 * Unknown kinds draw as an empty stack.
	 */
	private ItemStack iconFor(int kind) {
		List<ArcadeEconomy.ClawPrize> prizes = ArcadeEconomy.clawPrizes();
		return kind >= 0 && kind < prizes.size() ? prizes.get(kind).icon() : ItemStack.EMPTY;
	}

	private void drawPrize(GuiGraphicsExtractor g, ItemStack icon, float x, float z, float h) {
		// 18 px at the front rail, 12.6 px at the back wall.
		float s = 18f * scaleAt(z); // perspective: front prizes read bigger
		float px = sx(x, z), py = sy(z, h);
		// Ground shadow under lifted prizes.
		if (h > 1) {
			// A ground shadow is drawn only when the prize is above height 1.
			float sy0 = sy(z, 0);
			g.fill(Math.round(px - s * 0.35f), Math.round(sy0 - 1), Math.round(px + s * 0.35f),
					Math.round(sy0 + 1), 0x60000000);
		}
		// The icon's bottom edge sits at the projected height point.
		ArcadeFrame.itemIcon(g, icon, px - s / 2f, py - s, s);
	}

	private void drawClaw(GuiGraphicsExtractor g, float[] claw, long now) {
		float x = sx(claw[0], claw[1]);
		// Lifted by 12 px so the fingers, not the head, reach the projected point.
		float y = sy(claw[1], claw[2]) - 12;
		float s = scaleAt(claw[1]);
		// Rail strip above — a flat cross-section of where the head travels.
		int railY = y0 + 4 + Math.round(10 * depth(claw[1]));
		// The rail moves down to 10 px as the claw moves back, which suggests depth.
		g.fill(x0 + 4, railY, x0 + FW - 4, railY + 2, 0xFF5A5A70);
		g.fill(Math.round(x) - 4, railY - 1, Math.round(x) + 4, railY + 4, 0xFF8A8AA0);
		// Cable leans with the head's swing.
		float hx = x + lean * s;
		// Only the head shifts with the swing; the cable runs from the carriage to it.
		line(g, x, railY + 3, hx, y, 0xFFB0B0C0);
		// Head block + motor light.
		int hw = Math.round(5 * s);
		// The head is drawn with a 1 px highlight strip along its top.
		g.fill(Math.round(hx) - hw, Math.round(y) - 4, Math.round(hx) + hw + 1, Math.round(y) + 1, 0xFFC0C0D0);
		g.fill(Math.round(hx) - hw, Math.round(y) - 4, Math.round(hx) + hw + 1, Math.round(y) - 3, 0xFFFFFFFF);
		// The lamp blinks green every 200 ms while steering and is steady otherwise.
		int lamp = phase == Phase.STEER ? ((now / 200) % 2 == 0 ? 0xFF39FF6A : 0xFF0E8A45) : 0xFFFF3EC8;
		g.fill(Math.round(hx) - 1, Math.round(y) - 3, Math.round(hx) + 2, Math.round(y) - 1, lamp);
		// Three fingers, spread by how open the grip is.
		float spread = (3 + 6 * claw[3]) * s;
		// Finger spread runs from 3 px shut to 9 px open, scaled by depth.
		float len = 11 * s;
		// Three fingers, each drawn as two segments meeting at a knuckle.
		for (int i = -1; i <= 1; i++) {
			float tipX = hx + i * spread;
			line(g, hx + i * 2, y + 1, tipX, y + len * 0.7f, 0xFFD0D0E0);
			line(g, tipX, y + len * 0.7f, hx + i * spread * 0.55f, y + len, 0xFFD0D0E0);
		}
	}

	/** Thin line via pixel steps — the claw has no rotation transform. */
	private void line(GuiGraphicsExtractor g, float ax, float ay, float bx, float by, int color) {
		// Steps along the longer axis, so consecutive pixels touch and the line has no gaps.
		int steps = Math.max(1, Math.round(Math.max(Math.abs(bx - ax), Math.abs(by - ay))));
		for (int i = 0; i <= steps; i++) {
			float p = i / (float) steps;
			int x = Math.round(ax + (bx - ax) * p), y = Math.round(ay + (by - ay) * p);
			g.fill(x, y, x + 1, y + 1, color);
		}
	}

	private void drawConfetti(GuiGraphicsExtractor g) {
		for (float[] c : confetti) {
			int col = CONFETTI[(int) c[4]];
			// Alpha is ttl/3 capped at 255, so a piece fades only in its last 765 ms.
			int a = (int) Math.min(255, c[5] / 3);
			int x = Math.round(c[0]), y = Math.round(c[1]);
			// Alternates between a horizontal and a vertical dash every 120 ms of remaining life.
			boolean wide = ((int) (c[5] / 120)) % 2 == 0; // tiny flip animation, not solid squares
			g.fill(x, y, x + (wide ? 3 : 1), y + (wide ? 1 : 3), ArcadeFrame.withAlpha(col, a));
		}
	}

	private void drawOverlay(GuiGraphicsExtractor g, long now) {
		int cx = x0 + FW / 2;
		// The message box shows only outside steering and dropping.
		if (phase == Phase.IDLE || phase == Phase.STARTING || phase == Phase.DONE) {
			int top = y0 + 8;
			g.fill(x0 + 20, top, x0 + FW - 20, top + 40, 0xB0000000);
			g.outline(x0 + 20, top, FW - 40, 40, ArcadeFrame.withAlpha(0xFFFF3EC8, 0x80));
			if (phase == Phase.STARTING) {
				// Animates 0 to 3 dots, changing every 250 ms.
				String dots = ".".repeat((int) ((now / 250) % 4));
				g.centeredText(this.font, Component.translatable("minigamesarcade.coin.inserting").getString() + dots,
						cx, top + 6, 0xFF39FF6A);
			} else {
				if (!message.isEmpty()) {
					ArcadeFrame.scaledText(g, this.font, message, cx, top + 5, 1f,
							messageBad ? 0xFFFFB74D : ArcadeFrame.rainbow(now, 0f), true);
				}
				if (soldOut()) {
					// When a message is present, the sold-out banner covers it for every other 1.5
					// s.
					if (message.isEmpty() || (now / 1500) % 2 == 0) {
						g.fill(x0 + 21, top + 1, x0 + FW - 21, top + 15, 0xE0100818); // covers the message line
						ArcadeFrame.scaledText(g, this.font, Component.translatable("minigamesarcade.claw.sold_out").getString(),
								cx, top + 5, 1f, (now / 400) % 2 == 0 ? 0xFFFF5252 : 0xFFFFB74D, true);
					}
					g.centeredText(this.font,
							Component.translatable("minigamesarcade.claw.restock_in", restockIn()).getString(),
							cx, top + 18, 0xFFFFB74D);
				} else {
					// The start prompt blinks every 450 ms. Otherwise the coin-need text is shown
					// steadily when the player cannot afford a round.
					if (canPlay() && (now / 450) % 2 == 0) {
						String key = ClientArcadeState.freePlay() ? "minigamesarcade.claw.start_free" : "minigamesarcade.claw.start";
						g.centeredText(this.font, Component.translatable(key, PLAY_COST).getString(),
								cx, top + 18, 0xFF7CFF5A);
					} else if (!canPlay()) {
						g.centeredText(this.font, Component.translatable("minigamesarcade.coin.need", PLAY_COST).getString(),
								cx, top + 18, 0xFFFFB74D);
					}
				}
				g.pose().pushMatrix();
				// With text scaled to 0.75, half its drawn width is 0.375 times the unscaled
				// width, which centres it on cx.
				g.pose().translate(cx - this.font.width(Component.translatable("minigamesarcade.claw.controls").getString()) * 0.375f, top + 30);
				g.pose().scale(0.75f, 0.75f);
				g.text(this.font, Component.translatable("minigamesarcade.claw.controls").getString(), 0, 0, 0xFF8A93A8, true);
				g.pose().popMatrix();
			}
			// Pop-up of the won prize.
			long since = now - finishMs;
			// The won prize pops up for 3 s, only when its kind was known at the time of the
			// result.
			if (phase == Phase.DONE && !prizeWon.isEmpty() && prizeWonKind >= 0 && since < 3000) {
				// The icon grows to 1.25× over 250 ms, then decays back towards 1.0×.
				float pop = since < 250 ? (since / 250f) * 1.25f
						: 1.0f + 0.25f * (float) Math.exp(-(since - 250) / 150.0);
				float size = 28 * Math.min(1.25f, pop);
				// The bounce decays over about a second.
				float bob = (float) Math.abs(Math.sin(since / 160.0)) * 5 * (float) Math.exp(-since / 1200.0);
				float iy = top + 46 - bob;
				for (int k = 0; k < 6; k++) {
					double a = now / 300.0 + k * Math.PI / 3;
					g.fill(Math.round(cx + (float) Math.cos(a) * 20) - 1, Math.round(iy + size / 2 + (float) Math.sin(a) * 14) - 1,
							Math.round(cx + (float) Math.cos(a) * 20) + 1, Math.round(iy + size / 2 + (float) Math.sin(a) * 14) + 1,
							ArcadeFrame.withAlpha(CONFETTI[k], 0xC0));
				}
				ArcadeFrame.itemIcon(g, iconFor(prizeWonKind), cx - size / 2f, iy, size);
			}
		}
		if (phase == Phase.STEER) {
			// Countdown bar: green to red, flashing in the last quarter.
			long left = Math.max(0, Math.round(STEER_SECS * 1000) - (now - startMs));
			float f = left / (STEER_SECS * 1000);
			int bw = FW - 20;
			g.fill(x0 + 10, y0 + FH - 7, x0 + 10 + bw, y0 + FH - 3, 0xFF14141E);
			// Below a quarter of the time left, the colour flashes red every 120 ms.
			int col = f < 0.25f && (now / 120) % 2 == 0 ? 0xFFFF5252 : ArcadeFrame.lerpColor(0xFFFF5252, 0xFF39FF6A, f);
			g.fill(x0 + 10, y0 + FH - 7, x0 + 10 + Math.round(bw * f), y0 + FH - 3, col);
			String time = String.format("%.1f", left / 1000f);
			g.text(this.font, time, x0 + FW - 10 - this.font.width(time), y0 + FH - 18, col, true);
		}
	}

	private void drawPanel(GuiGraphicsExtractor g, int pTop, long now) {
		ArcadeFrame.drawWallet(g, this.font, x0, pTop + 2, 58, ClientArcadeState.wallet(), ClientArcadeState.freePlay());
		ArcadeFrame.drawCoinSlot(g, this.font, x0 + FW / 2 + 14, pTop + 2, canPlay(), ClientArcadeState.freePlay(), false, PLAY_COST);
		String hint = Component.translatable("minigamesarcade.menu.esc").getString();
		g.pose().pushMatrix();
		// Right-aligns the 0.75-scaled hint against the viewport's right edge.
		g.pose().translate(x0 + FW - this.font.width(hint) * 0.75f - 1, pTop + 9);
		g.pose().scale(0.75f, 0.75f);
		g.text(this.font, hint, 0, 0, 0xFF8A93A8, true);
		g.pose().popMatrix();
	}

	private void drawPrizeList(GuiGraphicsExtractor g, int x, int y, long now) {
		List<ArcadeEconomy.ClawPrize> prizes = ArcadeEconomy.clawPrizes();
		// Per-kind counts of what's inside the pit right now. Disc rows only show while
		// the pit holds that disc.
		int[] inStock = new int[prizes.size()];
		// The counts come from pit(), so during a replay the board shows the pre-grab pit.
		List<Integer> pit = pit();
		for (int i = 0; i + 2 < pit.size(); i += 3) {
			int k = pit.get(i);
			if (k >= 0 && k < inStock.length) inStock[k]++;
		}
		List<Integer> rows = new ArrayList<>(prizes.size());
		for (int i = 0; i < prizes.size(); i++) {
			// Disc prizes are listed only while at least one is in the pit. Every other prize
			// always has a row, greyed out when none are in stock.
			if (inStock[i] > 0 || !prizes.get(i).id().startsWith("arcade_disc_")) rows.add(i);
		}
		// Row height shrinks from 11 px down to 8 px to fit the screen height; 8 px is the minimum
		// even if the list then overflows.
		int rowH = Math.max(8, Math.min(11, (this.height - y - 4 - 20) / Math.max(1, rows.size())));
		int h = 16 + rows.size() * rowH + 4;
		g.fill(x, y, x + BOARD_W, y + h, 0xE0100818);
		g.outline(x, y, BOARD_W, h, 0xFFFF3EC8);
		ArcadeFrame.glowTextCentered(g, this.font, Component.translatable("minigamesarcade.claw.prizes").getString(),
				x + BOARD_W / 2, y + 4, 0xFFFFD54F, 0x40);
		for (int row = 0; row < rows.size(); row++) {
			int i = rows.get(row);
			ArcadeEconomy.ClawPrize p = prizes.get(i);
			int ry = y + 16 + row * rowH;
			ArcadeFrame.itemIcon(g, p.icon(), x + 4, ry, Math.min(9, rowH - 1));
			String name = Component.translatable(p.nameKey()).getString();
			g.pose().pushMatrix();
			g.pose().translate(x + 16, ry + 2);
			g.pose().scale(0.7f, 0.7f);
			// Gamba prizes in gold, rare ones in rainbow, sold-out ones greyed; rest white.
			boolean gamba = p.id().startsWith("gamba_");
			// The colour checks run in order: out of stock (grey), gamba (gold), rare (rainbow),
			// otherwise white.
			int col = inStock[i] == 0 ? 0xFF5A5468
					: gamba ? 0xFFFFD54F : p.rare() ? ArcadeFrame.rainbow(now, i * 0.1f) : 0xFFE6ECFF;
			// The text shadow is drawn only for rows that are in stock.
			g.text(this.font, name, 0, 0, col, inStock[i] > 0);
			g.pose().popMatrix();
			if (inStock[i] > 0) {
				String n = "x" + inStock[i];
				g.pose().pushMatrix();
				g.pose().translate(x + BOARD_W - 4 - this.font.width(n) * 0.7f, ry + 2);
				g.pose().scale(0.7f, 0.7f);
				g.text(this.font, n, 0, 0, 0xFF39FF6A, true);
				g.pose().popMatrix();
			}
		}
	}

	/**
	 * The game keeps running while this screen is open.
	 */
	@Override
	public boolean isPauseScreen() { return false; }

	@Override
	public boolean isInGameUi() { return true; }
}
