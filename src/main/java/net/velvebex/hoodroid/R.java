package net.velvebex.hoodroid;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f050035;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_monochrome = 0x7f07005e;
    public static int ic_stat_hoodroid = 0x7f07005f;
    public static int ic_stat_mining = 0x7f070060;
    public static int ic_stat_mining_alt = 0x7f070061;
    public static int logo = 0x7f070062;
    public static int pickaxe = 0x7f070070;
    private drawable() {}
  }

  public static final class id {
    public static int btnImport = 0x7f080043;
    public static int btnShowLogs = 0x7f080044;
    public static int btnStart = 0x7f080045;
    public static int btnStop = 0x7f080046;
    public static int btnToggleLogs = 0x7f080047;
    public static int checkMineOnBattery = 0x7f08004c;
    public static int checkSameStratum = 0x7f08004d;
    public static int editBackupPool = 0x7f08005c;
    public static int editDevice = 0x7f08005d;
    public static int editPool = 0x7f08005e;
    public static int editUser = 0x7f08005f;
    public static int editWallet = 0x7f080060;
    public static int fetchLabel = 0x7f080066;
    public static int logsRow = 0x7f080080;
    public static int notSecure = 0x7f080088;
    public static int portSpinner = 0x7f080090;
    public static int progress = 0x7f080094;
    public static int regionSpinner = 0x7f080099;
    public static int retryBtn = 0x7f08009b;
    public static int secure = 0x7f0800b0;
    public static int securityGroup = 0x7f0800b1;
    public static int settingsChevron = 0x7f0800b5;
    public static int settingsContent = 0x7f0800b6;
    public static int settingsHeader = 0x7f0800b7;
    public static int spinnerIntensity = 0x7f0800bf;
    public static int textConfigBadge = 0x7f0800d8;
    public static int textHashrate = 0x7f0800d9;
    public static int textShares = 0x7f0800da;
    public static int textStatus = 0x7f0800dd;
    public static int uriPreview = 0x7f0800ec;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    public static int dialog_stratum_picker = 0x7f0b001e;
    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_background = 0x7f0c0001;
    public static int ic_launcher_foreground = 0x7f0c0002;
    public static int ic_launcher_round = 0x7f0c0003;
    private mipmap() {}
  }

  public static final class raw {
    public static int cacert = 0x7f0d0000;
    public static int owl_hoot = 0x7f0d0001;
    private raw() {}
  }

  public static final class string {
    public static int allow = 0x7f0e001b;
    public static int allow_background_data = 0x7f0e001c;
    public static int allow_notifications = 0x7f0e001d;
    public static int app_name = 0x7f0e001f;
    public static int backup_pool_hint = 0x7f0e0020;
    public static int backup_pool_label = 0x7f0e0021;
    public static int backup_pool_validation_error = 0x7f0e0022;
    public static int balance_label = 0x7f0e0023;
    public static int balance_suffix = 0x7f0e0024;
    public static int cancel = 0x7f0e002c;
    public static int cannot_open_download_url = 0x7f0e002d;
    public static int cannot_reach_stratum = 0x7f0e002e;
    public static int clear = 0x7f0e002f;
    public static int close = 0x7f0e0030;
    public static int config_present_badge = 0x7f0e0031;
    public static int connect_charger_or_enable_battery = 0x7f0e0032;
    public static int connect_error = 0x7f0e0033;
    public static int connect_timeout = 0x7f0e0034;
    public static int connection_test_failed = 0x7f0e0035;
    public static int data_saver_message = 0x7f0e0037;
    public static int device_hint = 0x7f0e0038;
    public static int device_label = 0x7f0e0039;
    public static int download = 0x7f0e003a;
    public static int enable_logs_button = 0x7f0e003b;
    public static int hashrate_label = 0x7f0e003d;
    public static int hashrate_placeholder = 0x7f0e003e;
    public static int import_config_button = 0x7f0e003f;
    public static int import_failed = 0x7f0e0040;
    public static int imported_to = 0x7f0e0041;
    public static int intensity_label = 0x7f0e0042;
    public static int invalid_host = 0x7f0e0043;
    public static int invalid_port = 0x7f0e0044;
    public static int invalid_port_range = 0x7f0e0045;
    public static int later = 0x7f0e0046;
    public static int log_capture_disabled = 0x7f0e0047;
    public static int log_capture_enabled = 0x7f0e0048;
    public static int malformed_input_url = 0x7f0e0049;
    public static int mine_on_battery_label = 0x7f0e004a;
    public static int miner_logs = 0x7f0e004b;
    public static int not_now = 0x7f0e004c;
    public static int notification_permission_message = 0x7f0e004e;
    public static int open_settings = 0x7f0e004f;
    public static int open_wallet = 0x7f0e0050;
    public static int pool_and_wallet_required = 0x7f0e0051;
    public static int pool_hint = 0x7f0e0052;
    public static int pool_label = 0x7f0e0053;
    public static int pool_validation_error = 0x7f0e0054;
    public static int primary_unreachable_backup_reachable = 0x7f0e0056;
    public static int remove_trailing_slash = 0x7f0e0057;
    public static int same_stratum_label = 0x7f0e0058;
    public static int security_exception = 0x7f0e005a;
    public static int settings_collapse = 0x7f0e005b;
    public static int settings_expand = 0x7f0e005c;
    public static int settings_title = 0x7f0e005d;
    public static int shares_accepted = 0x7f0e005e;
    public static int shares_label = 0x7f0e005f;
    public static int shares_placeholder = 0x7f0e0060;
    public static int shares_rejected = 0x7f0e0061;
    public static int shares_separator = 0x7f0e0062;
    public static int show_logs_button = 0x7f0e0063;
    public static int skip_this_version = 0x7f0e0064;
    public static int sound_on_accept_short = 0x7f0e0065;
    public static int start_anyway = 0x7f0e0066;
    public static int start_button = 0x7f0e0067;
    public static int start_failed = 0x7f0e0068;
    public static int status_crashed = 0x7f0e006a;
    public static int status_idle = 0x7f0e006b;
    public static int status_running = 0x7f0e006c;
    public static int status_starting = 0x7f0e006d;
    public static int status_stopped = 0x7f0e006e;
    public static int status_stopping = 0x7f0e006f;
    public static int stop_button = 0x7f0e0070;
    public static int stratum_category_manual = 0x7f0e0071;
    public static int stratum_category_pick = 0x7f0e0072;
    public static int stratum_category_result = 0x7f0e0073;
    public static int stratum_choose_from_list = 0x7f0e0074;
    public static int stratum_choose_from_list_summary = 0x7f0e0075;
    public static int stratum_host = 0x7f0e0076;
    public static int stratum_picker_apply = 0x7f0e0077;
    public static int stratum_picker_checking = 0x7f0e0078;
    public static int stratum_picker_fetching = 0x7f0e0079;
    public static int stratum_picker_no_reachable = 0x7f0e007a;
    public static int stratum_picker_not_secure = 0x7f0e007b;
    public static int stratum_picker_port = 0x7f0e007c;
    public static int stratum_picker_region = 0x7f0e007d;
    public static int stratum_picker_reload = 0x7f0e007e;
    public static int stratum_picker_secure = 0x7f0e007f;
    public static int stratum_picker_security = 0x7f0e0080;
    public static int stratum_picker_title = 0x7f0e0081;
    public static int stratum_picker_uri = 0x7f0e0082;
    public static int stratum_port = 0x7f0e0083;
    public static int stratum_port_hint = 0x7f0e0084;
    public static int stratum_resulting_uri = 0x7f0e0085;
    public static int stratum_tls = 0x7f0e0086;
    public static int stratum_tls_off = 0x7f0e0087;
    public static int stratum_tls_on = 0x7f0e0088;
    public static int testing_connection = 0x7f0e008a;
    public static int tip_stratum_picker = 0x7f0e008b;
    public static int unknown_host = 0x7f0e008c;
    public static int update_available = 0x7f0e008d;
    public static int wallet_hint = 0x7f0e0090;
    public static int wallet_label = 0x7f0e0091;
    public static int wallet_validation_error = 0x7f0e0092;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0f0005;
    private style() {}
  }

  public static final class xml {
    public static int prefs_stratum = 0x7f110000;
    private xml() {}
  }
}
