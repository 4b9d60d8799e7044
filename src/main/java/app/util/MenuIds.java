/*
 * Maps numeric menu command ids to a title string resource and to a menu layout resource. The two
 * switches use the same set of ids, so adding or changing an id needs matching cases in both, or
 * the title and menu will disagree. Any id not listed falls back to the main menu in both.
 */
package app.util;

import com.fenbemex.test.R;

public final class MenuIds {

	/**
	 * Unknown ids, including 0 and negatives, fall to the default `main_menu` title.
	 */
	public static int getTitleRes(final int CMD) {
		switch (CMD) {

		case 13:
			return R.string.settings;

		case 12:
			return R.string.bookmarks;

		case 11:
			return R.string.servers;

		case 2:
			return R.string.tab_menu;

		case 5:
			return R.string.action_menu;

		case 1:
			return R.string.navbar_menu;

		case 3:
			return R.string.tool_bar;

		case 4:
			return R.string.action_bar;

		case 21:
			return R.string.key_bar;

		case 6:
			return R.string.add;

		case 9:
			return R.string.view;

		case 8:
			return R.string.sort;

		case 10:
			return R.string.select;

		case 20:
			return R.string.hashes;

		case 7:
			return R.string.dotfile;

		case 19:
			return R.string.clouds;

		case 14:
			return R.string.editor_text;

		case 15:
			return R.string.image_viewer;

		case 16:
			return R.string.media_player;

		case 18:
			return R.string.html_viewer;

		case 17:
			return R.string.ebook_reader;

		default:
			return R.string.main_menu;

		}
	}

	/**
	 * Same id set as `getTitleRes`; for example, 16 gives `player_menu` here and `media_player`
	 * there.
	 */
	public static int getMenuRes(final int CMD) {
		switch (CMD) {

		case 13:
			return R.menu.settings_list;

		case 12:
			return R.menu.bookmark_menu;

		case 11:
			return R.menu.servers_menu;

		case 2:
			return R.menu.tab_menu;

		case 5:
			return R.menu.action_menu;

		case 1:
			return R.menu.navbar_menu;

		case 3:
			return R.menu.tool_bar;

		case 4:
			return R.menu.action_bar;

		case 21:
			return R.menu.key_bar;

		case 6:
			return R.menu.add_menu;

		case 9:
			return R.menu.view_menu;

		case 8:
			return R.menu.sort_menu;

		case 10:
			return R.menu.select_menu;

		case 20:
			return R.menu.hashes;

		case 7:
			return R.menu.dotfile_menu;

		case 19:
			return R.menu.net_list;

		case 14:
			return R.menu.editor_text_menu;

		case 15:
			return R.menu.gallery_menu;

		case 16:
			return R.menu.player_menu;

		case 18:
			return R.menu.viewer_html;

		case 17:
			return R.menu.reader_menu;

		default:
			return R.menu.main_menu;

		}
	}
}
