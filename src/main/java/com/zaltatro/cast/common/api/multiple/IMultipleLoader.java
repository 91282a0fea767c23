/*
 * Lets the app place a given client's mirrored screen in a view container it supplies.
 */
package com.zaltatro.cast.common.api.multiple;

import android.content.Context;
import android.widget.FrameLayout;

public interface IMultipleLoader {
    /**
     * Shows the client's mirrored screen in container.
     */
    void loadMirror(String clientId, Context context, FrameLayout container);
}
