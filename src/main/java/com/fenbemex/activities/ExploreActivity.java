package com.fenbemex.activities;

/**
 * The browse screen entered from another app to look into a folder or archive. It is closed once
 * a file was handed on from it (IntentHelper).
 */
public class ExploreActivity extends BrowseActivity {
}
