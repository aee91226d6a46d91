package com.skydoves.multicolorpicker;

public final class R {
  private R() {
  }

  public static final class attr {
    public static final int palette = 2130903434;

    private attr() {
    }
  }

  public static final class styleable {
    public static final int[] MultiColorPickerView = new int[] { 2130903434 };

    public static final int MultiColorPickerView_palette = 0;

    private styleable() {
    }
  }
}
