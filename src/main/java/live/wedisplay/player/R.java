package live.wedisplay.player;

public final class R {
  private R() {}

  public static final class drawable {
    public static int banner = 2131165263;
    public static int ic_launcher_background = 2131165278;
    public static int ic_launcher_foreground = 2131165279;

    private drawable() {}
  }

  public static final class id {
    public static int save = 2131230838;
    public static int server_url = 2131230854;

    private id() {}
  }

  public static final class layout {
    public static int activity_setup = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131558428;

    private string() {}
  }

  public static final class xml {
    public static int file_paths = 2131755008;

    private xml() {}
  }
}
