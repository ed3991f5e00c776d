/*
 * Declares one static, non-final int field holding a fixed identifier value.
 */
package com.gs.phone;

public final class R$string {
        public static int app_name=0x7f150001;
}
