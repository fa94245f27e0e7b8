package com.zalmerex.app

import android.app.Activity

/**
 * The app's own activity: the HOME activity that enablePermanentLockdown pins, and the one React
 * Native hands to LockTaskModule as its current activity. A plain Activity stands in for React
 * Native's ReactActivity, whose AppCompat and JavaScript engine do not run here.
 */
class MainActivity : Activity()
