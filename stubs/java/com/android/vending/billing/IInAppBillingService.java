// Stand-in for Google Play in-app billing (not served here). No purchase is held: the service
// binds to nothing, so the app sees no billing service and stays unpaid.
package com.android.vending.billing;

import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface {

    abstract class Stub {
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }
    }
}
