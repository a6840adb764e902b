// Stand-in for the uni-app runtime (not served by any registry): the base of a native module.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniModule {
    /** The page that loaded the module; the runtime sets it after creating the module. */
    public UniSDKInstance mUniSDKInstance;

    public interface UniSDKInstance {
        Context getContext();
    }
}
