package selririo.topspeed;

public final class R {
    public static final class array {
        public static final int unit_values=0x7f060001;
        public static final int units=0x7f060000;
    }
    public static final class attr {
        /**  AdView properties 
         */
        public static final int backgroundColor=0x7f010000;
        public static final int keywords=0x7f010003;
        public static final int primaryTextColor=0x7f010001;
        public static final int refreshInterval=0x7f010004;
        public static final int secondaryTextColor=0x7f010002;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int background2=0x7f020001;
        public static final int bg=0x7f020002;
        public static final int greentick=0x7f020003;
        public static final int greytick=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int kmph400=0x7f020006;
        public static final int mph400=0x7f020007;
        public static final int needle400=0x7f020008;
        public static final int paypal=0x7f020009;
        public static final int paypal_donate=0x7f02000a;
        public static final int plus=0x7f02000b;
        public static final int radbutton=0x7f02000c;
        public static final int radbuttonsmall=0x7f02000d;
        public static final int radoutline=0x7f02000e;
        public static final int splash=0x7f02000f;
        public static final int stat_sys_gps_acquiring=0x7f020010;
        public static final int stat_sys_gps_on=0x7f020011;
        public static final int tl_btm_dim=0x7f020012;
        public static final int tl_btm_lit=0x7f020013;
        public static final int tl_mid_dim=0x7f020014;
        public static final int tl_mid_lit=0x7f020015;
        public static final int tl_top_dim=0x7f020016;
        public static final int tl_top_lit=0x7f020017;
    }
    public static final class id {
        public static final int Cancel=0x7f0a0002;
        public static final int Done=0x7f0a000a;
        public static final int ImageView02=0x7f0a0006;
        public static final int LinearLayout01=0x7f0a000b;
        public static final int MyResults=0x7f0a0005;
        public static final int PayPalButtonContainer=0x7f0a0003;
        public static final int ResultsText1=0x7f0a0007;
        public static final int ResultsText2=0x7f0a0008;
        public static final int ResultsText3=0x7f0a0009;
        public static final int ResultsTitle=0x7f0a0004;
        public static final int buildNumber=0x7f0a0001;
        public static final int groupGaugeMenu=0x7f0a000c;
        public static final int itemAmpHigh=0x7f0a000f;
        public static final int itemAmpLow=0x7f0a000e;
        public static final int itemRPM=0x7f0a000d;
        public static final int itemTemp=0x7f0a0011;
        public static final int itemVolts=0x7f0a0010;
        public static final int webview=0x7f0a0000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int paymentmain=0x7f030001;
        public static final int results=0x7f030002;
        public static final int splash=0x7f030003;
    }
    public static final class menu {
        public static final int menu=0x7f090000;
    }
    public static final class raw {
        public static final int beep=0x7f050000;
        public static final int beepgo=0x7f050001;
        public static final int beepstop=0x7f050002;
        public static final int clockticking=0x7f050003;
        public static final int tick=0x7f050004;
    }
    public static final class string {
        public static final int GPS_NO_FIX=0x7f070016;
        public static final int GPS_STOPPED=0x7f070017;
        public static final int HIDE_BANNER=0x7f070001;
        public static final int LABEL_ACCG=0x7f070014;
        public static final int LABEL_ACCURACY=0x7f070012;
        public static final int LABEL_ALTITUDE=0x7f070010;
        public static final int LABEL_AZIMUTH=0x7f07000e;
        public static final int LABEL_BEARING=0x7f07000d;
        public static final int LABEL_DISTANCE=0x7f07000c;
        public static final int LABEL_GFORCES=0x7f070015;
        public static final int LABEL_LATG=0x7f070013;
        public static final int LABEL_LOCATION=0x7f07000f;
        public static final int LABEL_SATELLITES=0x7f070011;
        public static final int LABEL_SPEED=0x7f07000b;
        public static final int MENU_ADD_KPH=0x7f070004;
        public static final int MENU_ADD_MPH=0x7f070005;
        public static final int MENU_ADD_REMOVE=0x7f070002;
        public static final int MENU_ADD_RPM=0x7f070003;
        public static final int MENU_EXIT=0x7f07000a;
        public static final int MENU_LOG=0x7f070007;
        public static final int MENU_RESULTS=0x7f070006;
        public static final int MENU_SETUP=0x7f070008;
        public static final int MENU_SET_SENSE=0x7f070009;
        public static final int MENU_SET_UNITS=0x7f070018;
        public static final int MENU_SET_UNITS_KM=0x7f070019;
        public static final int MENU_SET_UNITS_KNOTS=0x7f07001b;
        public static final int MENU_SET_UNITS_MILES=0x7f07001a;
        public static final int app_name=0x7f070000;
    }
    public static final class style {
        /**  Alert Dialog customizations 
         */
        public static final int NewDialog=0x7f080000;
    }
    public static final class styleable {
        /** Attributes that can be used with a com_admob_android_ads_AdView.
           @see #com_admob_android_ads_AdView_backgroundColor
           @see #com_admob_android_ads_AdView_keywords
           @see #com_admob_android_ads_AdView_primaryTextColor
           @see #com_admob_android_ads_AdView_refreshInterval
           @see #com_admob_android_ads_AdView_secondaryTextColor
         */
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        /**
          *	<p>Offset of the backgroundColor attribute in the {@link #com_admob_android_ads_AdView} array.
         */
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        /**
          *	<p>Offset of the keywords attribute in the {@link #com_admob_android_ads_AdView} array.
         */
        public static final int com_admob_android_ads_AdView_keywords = 3;
        /**
          *	<p>Offset of the primaryTextColor attribute in the {@link #com_admob_android_ads_AdView} array.
         */
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        /**
          *	<p>Offset of the refreshInterval attribute in the {@link #com_admob_android_ads_AdView} array.
         */
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        /**
          *	<p>Offset of the secondaryTextColor attribute in the {@link #com_admob_android_ads_AdView} array.
         */
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
    };
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
