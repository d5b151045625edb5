package com.fenlarex.android.db;

public final class R {
	private R() {
		// uninstantiable 
	}
	
    public static final class drawable {
        public static final int icon=2131165330;
        private drawable() {
        	// uninstantiable 
        }
    }
    public static final class id {
        public static final int doReverse=2131230803;
        public static final int message=2131230851;
        public static final int page=2131230865;
        public static final int reversedMessage=2131230885;
        private id() {
        	// uninstantiable 
        }
    }
    public static final class layout {
        public static final int main=2131427380;
        public static final int reverse=2131427405;
        private layout() {
        	// uninstantiable 
        }
    }
    public static final class string {
        public static final int app_name=2131623983;
        public static final int hello_message=2131624042;
        private string() {
        	// uninstantiable 
        }
    }

}
