package ie.garvevo.chat.messenger;

public final class R {
  private R() {}

  public static final class color {
    public static int fonvi_blue = 0x7f030004;

    private color() {}
  }

  public static final class drawable {
    public static int chat_icon = 0x7f050000;
    public static int fonvi_foreground = 0x7f050001;
    public static int ic_call = 0x7f050002;
    public static int ic_chat_attach = 0x7f050009;
    public static int ic_chat_back = 0x7f05000a;
    public static int ic_chat_mic = 0x7f05000b;
    public static int ic_chat_more = 0x7f05000c;
    public static int ic_chat_send = 0x7f05000d;
    public static int ic_chat_smile = 0x7f05000e;
    public static int ic_chats = 0x7f05000f;
    public static int ic_compose = 0x7f050010;
    public static int ic_contacts = 0x7f050011;
    public static int ic_push_message = 0x7f050012;
    public static int ic_search = 0x7f050013;
    public static int ic_settings = 0x7f050014;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f090000;

    private mipmap() {}
  }

  public static final class raw {
    public static int call_ring = 0x7f0a0000;
    public static int message_bell = 0x7f0a0001;

    private raw() {}
  }

  public static final class xml {
    public static int update_paths = 0x7f0e0001;

    private xml() {}
  }
}
