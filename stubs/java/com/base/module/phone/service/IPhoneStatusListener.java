// Stand-in for the desk phone's AIDL listener com.base.module.phone.service.IPhoneStatusListener
// (a system service callback of the phone, not served by any registry): the type that
// ICallStatusService and CallStatusManager take; the project calls none of its methods.
package com.base.module.phone.service;

import android.os.IInterface;

public interface IPhoneStatusListener extends IInterface {
}
