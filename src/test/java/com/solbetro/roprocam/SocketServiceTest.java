/*
 * Tests SocketService, the background service that holds the camera's notification connection and
 * sends heartbeats, against the shared camera. One test drops the connection with a Wi-Fi
 * reconnect request and checks that a later battery notification still changes the player's icon.
 * The other stops the camera while the screen is off and checks that no heartbeat failure is
 * broadcast. Once the screen is back on and a player is open, the same failure must close that
 * player with a toast.
 */
package com.solbetro.roprocam;

import static org.junit.Assert.*;
import static com.solbetro.roprocam.TestCamera.settle;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import camera.CameraStandIn;

import com.solbetro.roprocam.activity.PlayerActivity;
import com.solbetro.roprocam.service.SocketService;
import com.solbetro.roprocam.util.HttpUtils;
import com.solbetro.roprocam.util.Utils;
import com.zxkeji.ltg.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {
    private CameraStandIn camera;

    @Before
    public void camera() throws Exception {
        camera = TestCamera.get();
    }

    @Test
    public void notificationsReachThePlayerAgainAfterTheSocketDrops() throws Exception {
        // The player is opened before the service so the battery notifications have a page to
        // update.
        PlayerActivity p = PlayerTest.open();
        ServiceController<SocketService> service = Robolectric.buildService(SocketService.class).create().startCommand(0, 0);
        settle(1000);
        camera.setBatteryLevel(5);
        camera.notify(-25);
        settle(1000);
        // A first notification at level 5 sets this icon.
        assertEquals(R.mipmap.battery_empty, PlayerTest.icon(p, R.id.player_battery));
        // This request makes the camera drop the notification connection, and the three-second
        // settle gives the service time to reconnect.
        HttpUtils.submitGetData(HttpUtils.ReconnectWIFI);
        settle(3000);
        camera.setBatteryLevel(1);
        camera.notify(-25);
        settle(1000);
        // The icon differs from the first one, so it proves the second notification arrived over
        // the new connection.
        assertEquals(R.mipmap.battery_3, PlayerTest.icon(p, R.id.player_battery));
        service.destroy();
    }

    @Test
    public void unansweredHeartbeatClosesThePlayerUnlessTheScreenWentOffUnderIt() throws Exception {
        // The shadow power manager lets the test switch the screen's interactive state.
        ShadowPowerManager power = shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class));
        Utils.g_deviceType = Utils.LuDeviceType_nvt;
        ActivityController<PlayerActivity> hidden = Robolectric.buildActivity(PlayerActivity.class).setup();
        settle(1500);
        power.setIsInteractive(false);
        // With the screen off, stopping the player must make it finish.
        hidden.pause().stop();
        assertTrue(hidden.get().isFinishing());
        ServiceController<SocketService> service = Robolectric.buildService(SocketService.class).create().startCommand(0, 0);
        TestCamera.offline();
        try {
            // Six seconds with the camera stopped and the screen off must produce no HeartBeat
            // broadcast.
            settle(6000);
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> "HeartBeat".equals(i.getStringExtra("action"))));
            power.setIsInteractive(true);
            PlayerActivity p = PlayerTest.open();
            settle(4000);
            // With the screen on again, the heartbeat failure must close the newly opened player
            // and show the disconnect toast.
            assertTrue(p.isFinishing());
            assertEquals("Camera disconnected", ShadowToast.getTextOfLatestToast());
        } finally {
            // Cleanup runs in finally, so later tests get a running camera and no leftover
            // service.
            service.destroy();
            TestCamera.online();
        }
    }
}
