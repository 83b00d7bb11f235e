/*
 * Stand-in for the Cocos2d-x engine's helper (org.cocos2dx.lib), which is not part of this project.
 * Only the members the project's code calls.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    /** What the engine's activity offers its helper; the project names the type only. */
    public interface Cocos2dxHelperListener {
    }

    /** The app's own writable folder (its files dir), never null. */
    public static String getCocos2dxWritablePath() {
        return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
    }
}
