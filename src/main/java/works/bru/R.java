package works.bru;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_bru_notification = 0x7f040000;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_background = 0x7f080001;
    public static int ic_launcher_foreground = 0x7f080002;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f090001;

    private string() {
    }
  }

  public static final class style {
    public static int Bru = 0x7f0a0000;

    private style() {
    }
  }
}
