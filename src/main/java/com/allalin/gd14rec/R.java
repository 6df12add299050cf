package com.allalin.gd14rec;

public final class R {
    public static final class array {
        public static final int wifiencryption=0x7f070000;
    }
    public static final class attr {
        public static final int dlgBackground=0x7f010003;
        public static final int textBlue=0x7f010000;
        public static final int textGreen=0x7f010002;
        public static final int textRed=0x7f010001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class drawable {
        public static final int delete=0x7f020000;
        public static final int download=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int update=0x7f020003;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f090010;
        public static final int btnMax=0x7f090015;
        public static final int btnMin=0x7f090011;
        public static final int btnMinus=0x7f090012;
        public static final int btnPlus=0x7f090014;
        public static final int cbSecurity=0x7f090006;
        public static final int chkPLCAutoStart=0x7f090009;
        public static final int chkWifi=0x7f090002;
        public static final int edtAddress=0x7f090001;
        public static final int edtMACAddress=0x7f09000d;
        public static final int edtName=0x7f09000b;
        public static final int edtPassword=0x7f090008;
        public static final int edtSSID=0x7f090004;
        public static final int edtUser=0x7f09000f;
        public static final int imageView1=0x7f090017;
        public static final int lblAddress=0x7f090000;
        public static final int lblMACAddress=0x7f09000c;
        public static final int lblName=0x7f09000a;
        public static final int lblPassword=0x7f090007;
        public static final int lblSSID=0x7f090003;
        public static final int lblSecurity=0x7f090005;
        public static final int lblTemp=0x7f090013;
        public static final int lblUser=0x7f09000e;
        public static final int textView1=0x7f090016;
    }
    public static final class layout {
        public static final int deviceconfig=0x7f030000;
        public static final int deviceedit=0x7f030001;
        public static final int server=0x7f030002;
        public static final int startup=0x7f030003;
        public static final int temperatureoutput=0x7f030004;
        public static final int test=0x7f030005;
    }
    public static final class raw {
        public static final int bemedia=0x7f040000;
    }
    public static final class string {
        public static final int action_settings=0x7f06001c;
        public static final int address=0x7f060013;
        public static final int app_name=0x7f060000;
        public static final int hello_world=0x7f06001b;
        public static final int ipaddress=0x7f060014;
        public static final int macaddress=0x7f060015;
        public static final int max=0x7f060019;
        public static final int min=0x7f060018;
        public static final int name=0x7f060012;
        public static final int password=0x7f060017;
        public static final int szCancel=0x7f060007;
        public static final int szChoose=0x7f060011;
        public static final int szConnecting=0x7f060008;
        public static final int szDoUpdate=0x7f06000c;
        public static final int szDownloadingUpdate=0x7f060002;
        public static final int szError=0x7f060003;
        public static final int szExit=0x7f060009;
        public static final int szInitializing=0x7f060010;
        public static final int szNo=0x7f060006;
        public static final int szNoDataConnection=0x7f060001;
        public static final int szPleaseWait=0x7f060004;
        public static final int szUpdate=0x7f06000b;
        public static final int szUpdateCheck=0x7f06000a;
        public static final int szUpdateCurrent=0x7f06000e;
        public static final int szUpdateFound=0x7f06000d;
        public static final int szUpdateNew=0x7f06000f;
        public static final int szYes=0x7f060005;
        public static final int title_activity_startup=0x7f06001a;
        public static final int user=0x7f060016;
    }
    public static final class style {
        public static final int IAGThemeDark=0x7f080000;
        public static final int IAGThemeDark_Blue=0x7f080003;
        public static final int IAGThemeDark_Green=0x7f080007;
        public static final int IAGThemeDark_Red=0x7f080005;
        public static final int IAGThemeLight=0x7f080001;
        public static final int IAGThemeLight_Blue=0x7f080002;
        public static final int IAGThemeLight_Green=0x7f080006;
        public static final int IAGThemeLight_Red=0x7f080004;
    }
}
