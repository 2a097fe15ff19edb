package com.mirazo.Common;

public final class R {

	public static final class attr {

		public static final int listItemContainer = 0x7f010000;

		public static final int listItemSubtitle = 0x7f010002;

		public static final int listItemTitle = 0x7f010001;

		public static final int listItemTitleColor = 0x7f010003;
	}

	public static final class bool {

		public static final int hasKitKat = 0x7f050000;

		public static final int preKitKat = 0x7f050001;
	}

	public static final class dimen {

		public static final int layout_margin = 0x7f060000;

		public static final int list_item_padding = 0x7f060002;

		public static final int list_margin = 0x7f060001;

		public static final int main_view_top_margin = 0x7f060011;

		public static final int padding_large = 0x7f06000e;

		public static final int padding_medium = 0x7f06000f;

		public static final int padding_small = 0x7f060010;

		public static final int push_button_height = 0x7f060003;

		public static final int push_button_margin = 0x7f060007;

		public static final int push_button_padding = 0x7f060006;

		public static final int push_button_text_size = 0x7f060008;

		public static final int push_button_width = 0x7f060004;

		public static final int push_button_width_small = 0x7f060005;

		public static final int text_size_large = 0x7f06000c;

		public static final int text_size_medium = 0x7f06000b;

		public static final int text_size_small = 0x7f06000a;

		public static final int text_size_xlarge = 0x7f06000d;

		public static final int text_size_xsmall = 0x7f060009;
	}

	public static final class drawable {

		public static final int border = 0x7f02003b;

		public static final int ic_home = 0x7f020042;

		public static final int list_row_context_menu = 0x7f020046;
	}

	public static final class id {

		public static final int alert_with_checkbox_checkbox = 0x7f0b0045;

		public static final int alert_with_checkbox_textview = 0x7f0b0044;

		public static final int optioned_list_row_context_menu_imageview = 0x7f0b0078;

		public static final int optioned_list_row_viewstub = 0x7f0b0077;
	}

	public static final class layout {

		public static final int alert_with_checkbox = 0x7f030017;

		public static final int optioned_row_layout = 0x7f03002c;
	}

	public static final class string {

		public static final int app_name = 0x7f070000;

		public static final int button_browse = 0x7f070006;

		public static final int button_cancel = 0x7f070002;

		public static final int button_close = 0x7f070001;

		public static final int button_default = 0x7f070007;

		public static final int button_help = 0x7f070009;

		public static final int button_no = 0x7f070005;

		public static final int button_ok = 0x7f070003;

		public static final int button_save = 0x7f070008;

		public static final int button_yes = 0x7f070004;

		public static final int confirm_feedback = 0x7f070017;

		public static final int confirm_send_log = 0x7f070018;

		public static final int enable_logging_description = 0x7f070013;

		public static final int help_title = 0x7f070015;

		public static final int list_row_context_menu_content_description = 0x7f070014;

		public static final int menu_clipboard = 0x7f070011;

		public static final int menu_help = 0x7f07000b;

		public static final int menu_more = 0x7f07000c;

		public static final int menu_preferences = 0x7f07000d;

		public static final int menu_quit = 0x7f070010;

		public static final int menu_send = 0x7f07000a;

		public static final int menu_share = 0x7f07000e;

		public static final int menu_view = 0x7f07000f;

		public static final int pref_enable_logging = 0x7f070012;

		public static final int select_email_app = 0x7f070016;
	}

	public static final class style {

		public static final int ListItemContainer = 0x7f080003;

		public static final int ListItemContainerBase = 0x7f080002;

		public static final int ListItemContent = 0x7f080000;

		public static final int ListItemContentWithContextMenu = 0x7f080001;
	}

}
