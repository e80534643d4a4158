package es.valridor.lib;

public final class R {
	public static final class attr {
		public static final int customTypeface = 0x7f010017;
		public static final int header_resource = 0x7f010018;
	}
	public static final class styleable {
		public static final int SwipeListView_header_resource = 0;
		public static final int TypefaceTextView_customTypeface = 0;
		public static final int[] SwipeListView = {
			0x7f010018
		};
		public static final int[] TypefaceTextView = {
			0x7f010017
		};
	}
}
