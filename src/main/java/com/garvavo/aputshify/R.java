package com.garvavo.aputshify;

public final class R {
    public static final class anim {
        public static final int ajax=0x7f040000;
        public static final int grow_from_bottom=0x7f040001;
        public static final int grow_from_bottomleft_to_topright=0x7f040002;
        public static final int grow_from_bottomright_to_topleft=0x7f040003;
        public static final int grow_from_top=0x7f040004;
        public static final int grow_from_topleft_to_bottomright=0x7f040005;
        public static final int grow_from_topright_to_bottomleft=0x7f040006;
        public static final int rail=0x7f040007;
        public static final int shrink_from_bottom=0x7f040008;
        public static final int shrink_from_bottomleft_to_topright=0x7f040009;
        public static final int shrink_from_bottomright_to_topleft=0x7f04000a;
        public static final int shrink_from_top=0x7f04000b;
        public static final int shrink_from_topleft_to_bottomright=0x7f04000c;
        public static final int shrink_from_topright_to_bottomleft=0x7f04000d;
    }
    public static final class array {
        public static final int ForumsType=0x7f070001;
        public static final int colors=0x7f070000;
        public static final int smileys=0x7f070002;
    }
    public static final class attr {
        public static final int backgroundColor=0x7f010001;
        public static final int isGoneWithoutAd=0x7f010005;
        public static final int keywords=0x7f010003;
        public static final int refreshInterval=0x7f010004;
        public static final int testing=0x7f010000;
        public static final int textColor=0x7f010002;
    }
    public static final class color {
        public static final int blue=0x7f050000;
    }
    public static final class drawable {
        public static final int action_item_selected=0x7f020000;
        public static final int active=0x7f020001;
        public static final int ajax=0x7f020002;
        public static final int ajax1=0x7f020003;
        public static final int ajax2=0x7f020004;
        public static final int ajax3=0x7f020005;
        public static final int ajax4=0x7f020006;
        public static final int ajax5=0x7f020007;
        public static final int ajax6=0x7f020008;
        public static final int ajax7=0x7f020009;
        public static final int ajax8=0x7f02000a;
        public static final int android=0x7f02000b;
        public static final int blanc=0x7f02000c;
        public static final int bold=0x7f02000d;
        public static final int comment=0x7f02000e;
        public static final int fond=0x7f02000f;
        public static final int fond_land=0x7f020010;
        public static final int hr=0x7f020011;
        public static final int icon=0x7f020012;
        public static final int icon_blue=0x7f020013;
        public static final int icon_dark=0x7f020014;
        public static final int icon_pink=0x7f020015;
        public static final int icon_red=0x7f020016;
        public static final int icon_yellow=0x7f020017;
        public static final int index=0x7f020018;
        public static final int italic=0x7f020019;
        public static final int last=0x7f02001a;
        public static final int newp=0x7f02001b;
        public static final int next=0x7f02001c;
        public static final int prev=0x7f02001d;
        public static final int quickcontact_arrow_down=0x7f02001e;
        public static final int quickcontact_arrow_up=0x7f02001f;
        public static final int quickcontact_bottom_frame=0x7f020020;
        public static final int quickcontact_disambig_bottom_bg=0x7f020021;
        public static final int quickcontact_disambig_divider=0x7f020022;
        public static final int quickcontact_drop_shadow=0x7f020023;
        public static final int quickcontact_photo_frame=0x7f020024;
        public static final int quickcontact_slider_background=0x7f020025;
        public static final int quickcontact_slider_btn=0x7f020026;
        public static final int quickcontact_slider_btn_normal=0x7f020027;
        public static final int quickcontact_slider_btn_on=0x7f020028;
        public static final int quickcontact_slider_btn_pressed=0x7f020029;
        public static final int quickcontact_slider_btn_selected=0x7f02002a;
        public static final int quickcontact_slider_grip_left=0x7f02002b;
        public static final int quickcontact_slider_grip_right=0x7f02002c;
        public static final int quickcontact_top_frame=0x7f02002d;
        public static final int quit=0x7f02002e;
        public static final int quote=0x7f02002f;
        public static final int reply=0x7f020030;
        public static final int smile1=0x7f020031;
        public static final int thread=0x7f020032;
        public static final int underline=0x7f020033;
    }
    public static final class id {
        public static final int EditMessage=0x7f09004b;
        public static final int FrameLayout01=0x7f090039;
        public static final int FrameLayout02=0x7f090037;
        public static final int GridView01=0x7f09004e;
        public static final int ImageView01=0x7f09003b;
        public static final int ImageView02=0x7f090036;
        public static final int LinearLayout01=0x7f090013;
        public static final int LinearLayout02=0x7f090027;
        public static final int LinearLayout03=0x7f090028;
        public static final int LinearLayout04=0x7f090026;
        public static final int LinearLayout05=0x7f090029;
        public static final int LinearLayout06=0x7f090023;
        public static final int LinearLayout07=0x7f090024;
        public static final int LinearLayout08=0x7f090025;
        public static final int Liste=0x7f090031;
        public static final int Next=0x7f09003d;
        public static final int PostType=0x7f09002b;
        public static final int Prev=0x7f09003c;
        public static final int Smile=0x7f09004a;
        public static final int Spinner01=0x7f090020;
        public static final int Spinner02=0x7f090021;
        public static final int Subjet=0x7f090045;
        public static final int TableLayout01=0x7f090018;
        public static final int TableRow01=0x7f090019;
        public static final int TableRow02=0x7f09001c;
        public static final int TableRow03=0x7f09001f;
        public static final int TableRow04=0x7f09002e;
        public static final int TextView01=0x7f09002c;
        public static final int ViewFlipper01=0x7f09004f;
        public static final int actionbar=0x7f090002;
        public static final int active=0x7f09000a;
        public static final int ajax=0x7f09004d;
        public static final int appTitle=0x7f090009;
        public static final int arrow_down=0x7f090044;
        public static final int arrow_up=0x7f090040;
        public static final int author=0x7f090033;
        public static final int avatar=0x7f090032;
        public static final int borderActive=0x7f09000b;
        public static final int borderIndex=0x7f09000e;
        public static final int borderNewpost=0x7f090011;
        public static final int borderRecents=0x7f09000c;
        public static final int borderone=0x7f090004;
        public static final int bordertwo=0x7f090007;
        public static final int btBold=0x7f090046;
        public static final int btLogin=0x7f090022;
        public static final int comment=0x7f090030;
        public static final int date=0x7f090034;
        public static final int editName=0x7f090015;
        public static final int editPassword=0x7f09001e;
        public static final int editUrl=0x7f090017;
        public static final int editUser=0x7f09001d;
        public static final int footer=0x7f090043;
        public static final int forumTitle=0x7f09003a;
        public static final int header2=0x7f09003f;
        public static final int icon=0x7f090000;
        public static final int imgNext=0x7f090006;
        public static final int imgPrev=0x7f090003;
        public static final int index=0x7f09000f;
        public static final int italic=0x7f090047;
        public static final int liste=0x7f090012;
        public static final int listeid=0x7f09003e;
        public static final int load=0x7f090008;
        public static final int logName=0x7f090014;
        public static final int logPass=0x7f09001b;
        public static final int logUrl=0x7f090016;
        public static final int logUser=0x7f09001a;
        public static final int membre=0x7f090035;
        public static final int newpost=0x7f090010;
        public static final int postDate=0x7f09002f;
        public static final int postTitle=0x7f09002a;
        public static final int quote=0x7f090049;
        public static final int recents=0x7f09000d;
        public static final int scroll=0x7f090041;
        public static final int search=0x7f090005;
        public static final int text=0x7f090038;
        public static final int title=0x7f090001;
        public static final int tracks=0x7f090042;
        public static final int txtInfo=0x7f09002d;
        public static final int underline=0x7f090048;
        public static final int valider=0x7f09004c;
    }
    public static final class layout {
        public static final int action_item=0x7f030000;
        public static final int liste=0x7f030001;
        public static final int login=0x7f030002;
        public static final int main=0x7f030003;
        public static final int newpostitem=0x7f030004;
        public static final int post_contents=0x7f030005;
        public static final int postitemmain=0x7f030006;
        public static final int postlist=0x7f030007;
        public static final int posts=0x7f030008;
        public static final int quickaction=0x7f030009;
        public static final int reply=0x7f03000a;
        public static final int searching=0x7f03000b;
        public static final int session=0x7f03000c;
        public static final int viewswitch=0x7f03000d;
    }
    public static final class string {
        public static final int Url=0x7f060013;
        public static final int activeTopics=0x7f060001;
        public static final int app_name=0x7f060000;
        public static final int conError=0x7f06001f;
        public static final int delay=0x7f060002;
        public static final int delete=0x7f060016;
        public static final int deleteQuestion=0x7f060017;
        public static final int demo=0x7f060022;
        public static final int edit=0x7f060003;
        public static final int engineSearch=0x7f060023;
        public static final int engineUnknown=0x7f060024;
        public static final int hello=0x7f060004;
        public static final int hintForumName=0x7f060026;
        public static final int hintForumPass=0x7f060029;
        public static final int hintForumUrl=0x7f060027;
        public static final int hintForumUser=0x7f060028;
        public static final int indexTopics=0x7f060005;
        public static final int loading=0x7f060006;
        public static final int logError=0x7f06001d;
        public static final int logError2=0x7f06001e;
        public static final int loging=0x7f060007;
        public static final int message=0x7f060008;
        public static final int modify=0x7f06002a;
        public static final int name=0x7f060009;
        public static final int newSession=0x7f06000a;
        public static final int newTopics=0x7f06000b;
        public static final int newpost=0x7f06001c;
        public static final int no=0x7f060019;
        public static final int page=0x7f06000c;
        public static final int password=0x7f06000d;
        public static final int quit=0x7f06002b;
        public static final int quote=0x7f06001a;
        public static final int reply=0x7f06000e;
        public static final int replyPosted=0x7f060025;
        public static final int saveAndLog=0x7f06000f;
        public static final int send=0x7f060010;
        public static final int share=0x7f060020;
        public static final int showActive=0x7f060011;
        public static final int showNew=0x7f060012;
        public static final int title=0x7f06001b;
        public static final int toEnd=0x7f060021;
        public static final int user=0x7f060014;
        public static final int welcome=0x7f060015;
        public static final int yes=0x7f060018;
    }
    public static final class style {
        public static final int Animations=0x7f080000;
        public static final int Animations_PopDownMenu=0x7f080001;
        public static final int Animations_PopDownMenu_Center=0x7f080004;
        public static final int Animations_PopDownMenu_Left=0x7f080002;
        public static final int Animations_PopDownMenu_Right=0x7f080003;
        public static final int Animations_PopUpMenu=0x7f080005;
        public static final int Animations_PopUpMenu_Center=0x7f080008;
        public static final int Animations_PopUpMenu_Left=0x7f080006;
        public static final int Animations_PopUpMenu_Right=0x7f080007;
    }
    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView={
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004, 0x7f010005
        };
        public static final int com_admob_android_ads_AdView_backgroundColor=1;
        public static final int com_admob_android_ads_AdView_isGoneWithoutAd=5;
        public static final int com_admob_android_ads_AdView_keywords=3;
        public static final int com_admob_android_ads_AdView_refreshInterval=4;
        public static final int com_admob_android_ads_AdView_testing=0;
        public static final int com_admob_android_ads_AdView_textColor=2;
    }
}
