package com.fenbemex.activities;

/**
 * The browse screen entered from the launcher to pick a file or folder for a shortcut. Like
 * ExploreActivity it is closed once a file was handed on from it (IntentHelper).
 */
public class ShortcutActivity extends BrowseActivity {
}
