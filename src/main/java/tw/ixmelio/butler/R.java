package tw.ixmelio.butler;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int ic_butler = 2130968597;
    public static int ic_notification = 2130968604;
  }
  public static final class string {
    private string() {}
    public static int gcm_defaultSenderId = 2131296283;
    public static int google_api_key = 2131296284;
    public static int google_app_id = 2131296285;
    public static int google_crash_reporting_api_key = 2131296286;
    public static int google_storage_bucket = 2131296287;
    public static int project_id = 2131296288;
  }
  public static final class style {
    private style() {}
    public static int AppTheme = 2131361792;
  }
  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 2131492864;
    public static int file_paths = 2131492865;
  }
}
