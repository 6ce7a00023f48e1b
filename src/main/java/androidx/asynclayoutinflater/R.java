package androidx.asynclayoutinflater;

public final class R {
  private R() {}

  public static final class attr {

    public static int alpha = 0x7f040028;

    public static int font = 0x7f04013b;

    public static int fontProviderAuthority = 0x7f04013d;

    public static int fontProviderCerts = 0x7f04013e;

    public static int fontProviderFetchStrategy = 0x7f04013f;

    public static int fontProviderFetchTimeout = 0x7f040140;

    public static int fontProviderPackage = 0x7f040141;

    public static int fontProviderQuery = 0x7f040142;

    public static int fontStyle = 0x7f040143;

    public static int fontVariationSettings = 0x7f040144;

    public static int fontWeight = 0x7f040145;

    public static int ttcIndex = 0x7f040312;

    private attr() {}
  }

  public static final class color {

    public static int notification_action_color_filter = 0x7f0601c6;

    public static int notification_icon_bg_color = 0x7f0601c7;

    public static int ripple_material_light = 0x7f0601dc;

    public static int secondary_text_default_material_light = 0x7f0601de;

    private color() {}
  }

  public static final class dimen {

    public static int compat_button_inset_horizontal_material = 0x7f070055;

    public static int compat_button_inset_vertical_material = 0x7f070056;

    public static int compat_button_padding_horizontal_material = 0x7f070057;

    public static int compat_button_padding_vertical_material = 0x7f070058;

    public static int compat_control_corner_material = 0x7f070059;

    public static int compat_notification_large_icon_max_height = 0x7f07005a;

    public static int compat_notification_large_icon_max_width = 0x7f07005b;

    public static int notification_action_icon_size = 0x7f07014d;

    public static int notification_action_text_size = 0x7f07014e;

    public static int notification_big_circle_margin = 0x7f07014f;

    public static int notification_content_margin_start = 0x7f070150;

    public static int notification_large_icon_height = 0x7f070151;

    public static int notification_large_icon_width = 0x7f070152;

    public static int notification_main_column_padding_top = 0x7f070153;

    public static int notification_media_narrow_margin = 0x7f070154;

    public static int notification_right_icon_size = 0x7f070155;

    public static int notification_right_side_padding_top = 0x7f070156;

    public static int notification_small_icon_background_padding = 0x7f070157;

    public static int notification_small_icon_size_as_large = 0x7f070158;

    public static int notification_subtext_size = 0x7f070159;

    public static int notification_top_pad = 0x7f07015a;

    public static int notification_top_pad_large_text = 0x7f07015b;

    private dimen() {}
  }

  public static final class drawable {

    public static int notification_action_background = 0x7f080160;

    public static int notification_bg = 0x7f080161;

    public static int notification_bg_low = 0x7f080162;

    public static int notification_bg_low_normal = 0x7f080163;

    public static int notification_bg_low_pressed = 0x7f080164;

    public static int notification_bg_normal = 0x7f080165;

    public static int notification_bg_normal_pressed = 0x7f080166;

    public static int notification_icon_background = 0x7f080167;

    public static int notification_template_icon_bg = 0x7f080168;

    public static int notification_template_icon_low_bg = 0x7f080169;

    public static int notification_tile_bg = 0x7f08016a;

    public static int notify_panel_notification_icon_bg = 0x7f08016b;

    private drawable() {}
  }

  public static final class id {

    public static int action_container = 0x7f090039;

    public static int action_divider = 0x7f09003b;

    public static int action_image = 0x7f09003c;

    public static int action_text = 0x7f090042;

    public static int actions = 0x7f090043;

    public static int async = 0x7f09004f;

    public static int blocking = 0x7f090059;

    public static int chronometer = 0x7f0900b1;

    public static int forever = 0x7f090119;

    public static int icon = 0x7f090138;

    public static int icon_group = 0x7f090139;

    public static int info = 0x7f090169;

    public static int italic = 0x7f09016e;

    public static int line1 = 0x7f0901a7;

    public static int line3 = 0x7f0901a8;

    public static int normal = 0x7f090231;

    public static int notification_background = 0x7f090232;

    public static int notification_main_column = 0x7f090233;

    public static int notification_main_column_container = 0x7f090234;

    public static int right_icon = 0x7f09027e;

    public static int right_side = 0x7f09027f;

    public static int tag_transition_group = 0x7f0902f4;

    public static int tag_unhandled_key_event_manager = 0x7f0902f5;

    public static int tag_unhandled_key_listeners = 0x7f0902f6;

    public static int text = 0x7f0902f7;

    public static int text2 = 0x7f0902f8;

    public static int time = 0x7f0903e3;

    public static int title = 0x7f0903e4;

    private id() {}
  }

  public static final class integer {

    public static int status_bar_notification_info_maxnum = 0x7f0a001a;

    private integer() {}
  }

  public static final class layout {

    public static int notification_action = 0x7f0c00b8;

    public static int notification_action_tombstone = 0x7f0c00b9;

    public static int notification_template_custom_big = 0x7f0c00c0;

    public static int notification_template_icon_group = 0x7f0c00c1;

    public static int notification_template_part_chronometer = 0x7f0c00c5;

    public static int notification_template_part_time = 0x7f0c00c6;

    private layout() {}
  }

  public static final class string {

    public static int status_bar_notification_info_overflow = 0x7f100328;

    private string() {}
  }

  public static final class style {

    public static int TextAppearance_Compat_Notification = 0x7f110150;

    public static int TextAppearance_Compat_Notification_Info = 0x7f110151;

    public static int TextAppearance_Compat_Notification_Line2 = 0x7f110153;

    public static int TextAppearance_Compat_Notification_Time = 0x7f110156;

    public static int TextAppearance_Compat_Notification_Title = 0x7f110158;

    public static int Widget_Compat_NotificationActionContainer = 0x7f110203;

    public static int Widget_Compat_NotificationActionText = 0x7f110204;

    private style() {}
  }

  public static final class styleable {

    public static int ColorStateListItem_alpha = 2;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFetchStrategy = 2;

    public static int FontFamily_fontProviderFetchTimeout = 3;

    public static int FontFamily_fontProviderPackage = 4;

    public static int FontFamily_fontProviderQuery = 5;

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int[] ColorStateListItem = new int[] {
      16843173,
      16843551,
      R.attr.alpha
    };

    public static int[] FontFamily = new int[] {
      R.attr.fontProviderAuthority,
      R.attr.fontProviderCerts,
      R.attr.fontProviderFetchStrategy,
      R.attr.fontProviderFetchTimeout,
      R.attr.fontProviderPackage,
      R.attr.fontProviderQuery
    };

    public static int[] FontFamilyFont = new int[] {
      16844082,
      16844083,
      16844095,
      16844143,
      16844144,
      R.attr.font,
      R.attr.fontStyle,
      R.attr.fontVariationSettings,
      R.attr.fontWeight,
      R.attr.ttcIndex
    };

    public static int[] GradientColor = new int[] {
      16843165,
      16843166,
      16843169,
      16843170,
      16843171,
      16843172,
      16843265,
      16843275,
      16844048,
      16844049,
      16844050,
      16844051
    };

    public static int[] GradientColorItem = new int[] {
      16843173,
      16844052
    };

    private styleable() {}
  }
}
