package com.fenbemex.activities;

/**
 * The browse screen entered from another app to pick where files go. Like ExploreActivity it is
 * closed once a file was handed on from it (IntentHelper).
 */
public class CopyActivity extends BrowseActivity {
}
