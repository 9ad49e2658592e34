/*
 * Groups, by resource kind, the fixed integer ids that the other classes pass to setContentView,
 * View.inflate, findViewById, getString, setHint, AlertDialog.Builder and Toast.makeText. Each
 * value is a literal, so nothing here follows changes in the app's resources.
 */
package com.fenrovia.sailscloud;

public final class ResourceIds {
	/**
	 * Layout ids, used with setContentView and View.inflate.
	 */
	public static final class LayoutIds {
		public static final int building_item = 2130968587;
		public static final int floor_item = 2130968592;
		public static final int main = 2130968595;
		public static final int pulltorefreshselect = 2130968597;
		public static final int signin = 2130968601;
	}

	/**
	 * View ids looked up with findViewById. An id that is not in the current layout makes
	 * findViewById return null, and the casts and calls on the result then fail.
	 */
	public static final class ViewIds {
		public static final int SwipeRefreshLayout = 2131493038;
		public static final int button = 2131492931;
		public static final int editTextEmail = 2131493058;
		public static final int editTextPwd = 2131493059;
		public static final int imageButtonClose = 2131493043;
		public static final int imageSearch = 2131493041;
		public static final int imageView = 2131492930;
		public static final int imageView3 = 2131493007;
		public static final int imageView4 = 2131493005;
		public static final int imageViewBuildingIcon = 2131493001;
		public static final int imageViewLocating = 2131493031;
		public static final int imageViewMap = 2131493028;
		public static final int imageViewPath = 2131493030;
		public static final int imageViewPublic = 2131493002;
		public static final int imageViewRender = 2131493029;
		public static final int linearLayout = 2131492884;
		public static final int linearLayoutFloor = 2131493004;
		public static final int linearLayoutIVs = 2131493027;
		public static final int linearLayoutSplitter = 2131493039;
		public static final int relativeLayoutTiltle = 2131493040;
		public static final int searchCountText = 2131493044;
		public static final int searchEditText = 2131493042;
		public static final int textViewBuildingDesc = 2131493003;
		public static final int textViewBuildingName = 2131492951;
		public static final int textViewDownFloorNum = 2131493008;
		public static final int textViewFloorDesc = 2131493032;
		public static final int textViewFloorName = 2131492953;
		public static final int textViewUpFloorNum = 2131493006;
	}

	/**
	 * String ids for getString, setHint, Toast.makeText and AlertDialog.Builder. A value that
	 * matches no string resource makes getString throw.
	 */
	public static final class StringIds {
		public static final int app_name = 2131361803;
		public static final int buildings = 2131361812;
		public static final int dg_internet_need_text = 2131361823;
		public static final int dg_internet_need_title = 2131361824;
		public static final int dg_select_building = 2131361826;
		public static final int dg_select_floor = 2131361827;
		public static final int dg_yes = 2131361828;
		public static final int email = 2131361833;
		public static final int error = 2131361836;
		public static final int password = 2131361905;
		public static final int processing = 2131361908;
		public static final int signin = 2131361914;
		public static final int total = 2131361930;
		public static final int wrongemail = 2131361943;
		public static final int wrongpwd = 2131361944;
	}
}
