// Stand-in for the Facebook SDK's resource class: the drawable ids that
// com.dalnolor.android.utils.common.Utils names (0: no resource, so no transition).
package com.facebook;

public final class R {
    public static final class drawable {
        public static final int abc_ab_share_pack_mtrl_alpha = 0;
        public static final int abc_btn_check_material = 0;
        public static final int abc_action_bar_item_background_material = 0;
        public static final int abc_btn_borderless_material = 0;
    }
}
