package com.solvenia.legend;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int white = 2131035057;
  }

  public static final class drawable {
    private drawable() {}

    public static int btn_com = 2131165310;

    public static int btn_com_sel = 2131165311;

    public static int button_com = 2131165316;

    public static int dialogbg = 2131165322;

    public static int ic_launcher_background = 2131165335;

    public static int ic_launcher_foreground = 2131165336;

    public static int xml_seat_shape = 2131165422;
  }

  public static final class id {
    private id() {}

    public static int main = 2131230972;

    public static int mydialog_btn1 = 2131231031;

    public static int mydialog_btn2 = 2131231032;

    public static int mydialog_message = 2131231033;

    public static int mydialog_title = 2131231034;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int mydialog = 2131427428;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;

    public static int assets_check_failed = 2131689502;

    public static int assets_checking = 2131689503;

    public static int assets_config_invalid = 2131689504;

    public static int assets_default_message = 2131689505;

    public static int assets_download_incomplete = 2131689506;

    public static int assets_downloading = 2131689507;

    public static int assets_extract_progress_fmt = 2131689508;

    public static int assets_extracting = 2131689509;

    public static int assets_md5_failed = 2131689510;

    public static int assets_mkdir_failed = 2131689511;

    public static int assets_ready = 2131689512;

    public static int assets_title = 2131689513;

    public static int assets_update_failed = 2131689514;

    public static int update_checking = 2131689658;

    public static int update_download_done = 2131689659;

    public static int update_downloading = 2131689660;

    public static int update_exit = 2131689661;

    public static int update_install = 2131689662;

    public static int update_install_failed = 2131689663;

    public static int update_install_prompt = 2131689664;

    public static int update_later = 2131689665;

    public static int update_need_install_permission = 2131689666;

    public static int update_now = 2131689667;

    public static int update_progress_fmt = 2131689668;

    public static int update_progress_unknown = 2131689669;

    public static int update_retry = 2131689670;

    public static int update_still_required = 2131689671;

    public static int update_title = 2131689672;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_LuaTest = 2131755096;

    public static int FullScreenTheme = 2131755302;

    public static int Theme_LuaTest = 2131755629;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int file_paths = 2131886082;

    public static int network_security_config = 2131886087;
  }
}
