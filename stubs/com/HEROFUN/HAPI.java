// Stand-in for HAPI of the HEROFUN (HYF) fingerprint sensor SDK, which ships with the device: it
// shares LAPI's device handle and runs enroll/identify jobs, none of which the app starts, so there
// is nothing to cancel.
package com.HEROFUN;

import android.app.Activity;
import android.os.Handler;

public class HAPI {
    /** The LAPI device handle this object works on. */
    public int m_hDev;

    public HAPI(Activity activity, Handler handler) {
    }

    public void DoCancel() {
    }
}
