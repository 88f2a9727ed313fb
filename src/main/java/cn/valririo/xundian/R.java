package cn.valririo.xundian;

/**
 * Wrapper for Android resource IDs.
 */
public final class R {
  private R() {}

  /** Wrapper for Android drawable resource IDs. */
  public static final class drawable {
    public static int button_background = 0x7f07005c;
    public static int launch_background = 0x7f070087;
    private drawable() {}
  }

  /** Wrapper for Android id resource IDs. */
  public static final class id {
    public static int caclebtn = 0x7f080077;
    public static int succsebtn = 0x7f08018a;
    public static int text = 0x7f08019e;
    private id() {}
  }

  /** Wrapper for Android layout resource IDs. */
  public static final class layout {
    public static int dialog = 0x7f0b0024;
    public static int dialoglayout = 0x7f0b0025;
    private layout() {}
  }

  /** Wrapper for Android mipmap resource IDs. */
  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    private mipmap() {}
  }

  /** Wrapper for Android string resource IDs. */
  public static final class string {
    public static int app_name = 0x7f0f0021;
    private string() {}
  }

  /** Wrapper for Android style resource IDs. */
  public static final class style {
    public static int LaunchTheme = 0x7f1000a5;
    public static int NormalTheme = 0x7f1000a6;
    public static int dialog = 0x7f100192;
    public static int myTransparent = 0x7f100193;
    private style() {}
  }
}
