package com.jalderex.wallpapersetter;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_primary = 0x7f050021;

    public static int logo_background = 0x7f050060;

    public static int logo_pattern_color = 0x7f050061;
  }

  public static final class dimen {
    private dimen() {}

    public static int wallpaper_preview_bottom_margin = 0x7f060407;

    public static int wallpaper_video_preview_height = 0x7f060408;
  }

  public static final class drawable {
    private drawable() {}

    public static int logo_foreground = 0x7f07009b;

    public static int logo_monochrome = 0x7f07009c;
  }

  public static final class id {
    private id() {}

    public static int applyCard = 0x7f080051;

    public static int btnApplyCustomRatio = 0x7f080067;

    public static int btnClearImage = 0x7f080068;

    public static int btnCopyCommand = 0x7f080069;

    public static int btnEffectHome = 0x7f08006a;

    public static int btnEffectLock = 0x7f08006b;

    public static int btnPick = 0x7f08006c;

    public static int btnRestartWallpaper = 0x7f08006d;

    public static int btnSaveBlurRadius = 0x7f08006e;

    public static int btnSetLock = 0x7f08006f;

    public static int btnSetStandard = 0x7f080070;

    public static int btnZoomOff = 0x7f080071;

    public static int btnZoomOn = 0x7f080072;

    public static int chip16_10 = 0x7f080080;

    public static int chip16_9 = 0x7f080081;

    public static int chip21_9 = 0x7f080082;

    public static int chipCustom = 0x7f080083;

    public static int chipEffect0 = 0x7f080084;

    public static int chipEffect10000 = 0x7f080085;

    public static int chipEffect10001 = 0x7f080086;

    public static int chipEffect10002 = 0x7f080087;

    public static int chipEffect10003 = 0x7f080088;

    public static int chipEffect10004 = 0x7f080089;

    public static int chipEffect30000 = 0x7f08008a;

    public static int chipEffect60000 = 0x7f08008b;

    public static int chipEffect70000 = 0x7f08008c;

    public static int chipFree = 0x7f08008d;

    public static int chipGroupEffect = 0x7f08008e;

    public static int chipGroupRatio = 0x7f08008f;

    public static int cropImageView = 0x7f0800a4;

    public static int cropOptionsCard = 0x7f0800a5;

    public static int customRatioLayout = 0x7f0800a9;

    public static int editBlurRadius10000 = 0x7f0800cd;

    public static int editBlurRadius10001 = 0x7f0800ce;

    public static int editBlurRadius10002 = 0x7f0800cf;

    public static int editBlurRadius10003 = 0x7f0800d0;

    public static int editBlurRadius10004 = 0x7f0800d1;

    public static int editBlurRadius30000 = 0x7f0800d2;

    public static int editLensCapsuleRadius = 0x7f0800d3;

    public static int editLensCornerRadius = 0x7f0800d4;

    public static int editLensRadius2 = 0x7f0800d5;

    public static int editLensRadius60000 = 0x7f0800d6;

    public static int editRatioHeight = 0x7f0800d7;

    public static int editRatioWidth = 0x7f0800d8;

    public static int editResHeight = 0x7f0800d9;

    public static int editResWidth = 0x7f0800da;

    public static int effectCard = 0x7f0800dd;

    public static int hostSystemCard = 0x7f08010a;

    public static int jitterCard = 0x7f080119;

    public static int layoutAdvancedContent = 0x7f08011e;

    public static int layoutAdvancedHeader = 0x7f08011f;

    public static int layoutAntiDarkenSwitchRow = 0x7f080120;

    public static int layoutBlurSwitchRow = 0x7f080121;

    public static int modeSelectRow = 0x7f080147;

    public static int moduleStatusCard = 0x7f080148;

    public static int moduleStatusIcon = 0x7f080149;

    public static int moduleStatusText = 0x7f08014a;

    public static int os4OptionsLayout = 0x7f080191;

    public static int previewCard = 0x7f0801a4;

    public static int previewPlaceholder = 0x7f0801a5;

    public static int rbDevicePhone = 0x7f0801aa;

    public static int rbDeviceTablet = 0x7f0801ab;

    public static int rbEffectDefault = 0x7f0801ac;

    public static int rbEffectEnhanced = 0x7f0801ad;

    public static int rbEffectForce = 0x7f0801ae;

    public static int rbHostOs3 = 0x7f0801af;

    public static int rbHostOs4 = 0x7f0801b0;

    public static int rbModeDark = 0x7f0801b1;

    public static int rbModeLight = 0x7f0801b2;

    public static int rbResCustom = 0x7f0801b3;

    public static int rbResPreset = 0x7f0801b4;

    public static int rbScopeBoth = 0x7f0801b5;

    public static int rbScopeDesktop = 0x7f0801b6;

    public static int rbWallpaperDual = 0x7f0801b7;

    public static int rbWallpaperSingle = 0x7f0801b8;

    public static int rgApplyScope = 0x7f0801bd;

    public static int rgDevice = 0x7f0801be;

    public static int rgEffectMode = 0x7f0801bf;

    public static int rgHost = 0x7f0801c0;

    public static int rgRes = 0x7f0801c1;

    public static int rgWallpaperCount = 0x7f0801c2;

    public static int scrollCard = 0x7f0801cf;

    public static int swAntiDarken = 0x7f080208;

    public static int swEffectBlur = 0x7f080209;

    public static int tabletCustomResLayout = 0x7f08020b;

    public static int tabletResLayout = 0x7f08020c;

    public static int tvAdvancedArrow = 0x7f08023e;

    public static int tvEffectModeHint = 0x7f08023f;

    public static int tvEffectWorking = 0x7f080240;

    public static int tvHostWorking = 0x7f080241;

    public static int tvPreviewHint = 0x7f080242;

    public static int tvTabletResHint = 0x7f080243;

    public static int tvVideoHint = 0x7f080244;

    public static int videoPreview = 0x7f08024b;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;

    public static int card_apply_wallpaper = 0x7f0b001d;

    public static int card_crop_options = 0x7f0b001e;

    public static int card_host_system = 0x7f0b001f;

    public static int card_module_status = 0x7f0b0020;

    public static int card_wallpaper_effect = 0x7f0b0021;

    public static int card_wallpaper_jitter = 0x7f0b0022;

    public static int card_wallpaper_preview = 0x7f0b0023;

    public static int card_wallpaper_scroll = 0x7f0b0024;

    public static int card_wallpaper_source = 0x7f0b0025;

    public static int view_blur_radius_advanced = 0x7f0b0077;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int logo = 0x7f0d0000;

    public static int logo_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int effect_mode_default = 0x7f0f002d;

    public static int effect_mode_default_hint = 0x7f0f002e;

    public static int effect_mode_enhanced = 0x7f0f002f;

    public static int effect_mode_enhanced_hint = 0x7f0f0030;

    public static int effect_mode_force = 0x7f0f0031;

    public static int effect_mode_force_hint = 0x7f0f0032;

    public static int effect_mode_restart_wallpaper = 0x7f0f0033;

    public static int effect_mode_sync_failed = 0x7f0f0034;

    public static int host_system_version_label = 0x7f0f003b;

    public static int wallpaper_anti_darken = 0x7f0f00b5;

    public static int wallpaper_anti_darken_hint = 0x7f0f00b6;

    public static int wallpaper_apply_both = 0x7f0f00b7;

    public static int xposed_description = 0x7f0f00b8;
  }

  public static final class style {
    private style() {}

    public static int Theme_WallpaperTool = 0x7f1002b8;

    public static int Widget_App_TextInputLayout_Pill = 0x7f100331;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f120000;
  }
}
