// Stand-in for the desk phone SDK's com.gs.common.death.IDeathCallback (not served by any
// registry): told by com.gs.common.core.ServiceManager when the phone's system service has died.
package com.gs.common.death;

public interface IDeathCallback {
	void onServiceDied();
}
