/*
 * Starting through the launch intent must leave MainActivity in front, so the launcher entry opens
 * the game.
 */
package com.netease.stzb;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void theLaunchIntentStartsTheGame() {
        GameHost host = GameHost.start();
        assertTrue(host.top() instanceof MainActivity);
    }
}
