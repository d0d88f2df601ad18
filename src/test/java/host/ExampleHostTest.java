package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

/** The start: the example host opens a server with one joined player and runs its ticks. */
class ExampleHostTest {
    @Test
    void startOpensAServerWithSteveJoinedAndTicks() {
        Host host = ExampleHost.start();
        try {
            assertEquals(1, host.server().getPlayerList().getPlayers().size());
            assertEquals("Steve", host.steve().player().getName().getString());
            // The client side has its player too, so the join went through on both ends.
            assertNotNull(host.steve().client().player);
            host.tick(5);
            // Start leaves the tick count at zero, so five ticks read as five.
            assertEquals(5, host.server().getTickCount());
        } finally {
            host.stop();
        }
    }
}
