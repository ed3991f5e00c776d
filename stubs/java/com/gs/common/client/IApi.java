// Stand-in for the desk phone SDK's com.gs.common.client.IApi (not served by any registry): the
// marker type of the APIs that com.gs.common.client.ApiClient hands out.
package com.gs.common.client;

public interface IApi {
}
