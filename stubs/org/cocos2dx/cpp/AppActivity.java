package org.cocos2dx.cpp;

import android.app.Activity;

/**
 * Stand-in for the game's activity. The real one runs the cocos2d-x engine and the game's
 * scripts, which are not part of this code; the update gate only starts it.
 */
public class AppActivity extends Activity {
}
