package androidx.coordinatorlayout;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int coordinatorLayoutStyle = 2130968948;

    public static final int keylines = 2130969237;

    public static final int layout_anchor = 2130969252;

    public static final int layout_anchorGravity = 2130969253;

    public static final int layout_behavior = 2130969254;

    public static final int layout_dodgeInsetEdges = 2130969303;

    public static final int layout_insetEdge = 2130969313;

    public static final int layout_keyline = 2130969314;

    public static final int statusBarBackground = 2130969800;
  }

  public static final class id {
    private id() {}

    public static final int bottom = 2131361935;

    public static final int end = 2131362171;

    public static final int left = 2131362363;

    public static final int none = 2131362533;

    public static final int right = 2131362640;

    public static final int start = 2131362838;

    public static final int top = 2131362925;
  }

  public static final class style {
    private style() {}

    public static final int Widget_Support_CoordinatorLayout = 2132018445;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] CoordinatorLayout = {2130969237, 2130969800};

    public static final int[] CoordinatorLayout_Layout = {
      16842931, 2130969252, 2130969253, 2130969254, 2130969303, 2130969313, 2130969314
    };

    public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;

    public static final int CoordinatorLayout_Layout_layout_anchor = 1;

    public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;

    public static final int CoordinatorLayout_Layout_layout_behavior = 3;

    public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

    public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;

    public static final int CoordinatorLayout_Layout_layout_keyline = 6;

    public static final int CoordinatorLayout_keylines = 0;

    public static final int CoordinatorLayout_statusBarBackground = 1;
  }
}
