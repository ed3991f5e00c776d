/*
 * Callback through which an attach attempt reports its integer result code.
 */
package quatezo.android.app;

public interface AttachHelperListener
{
	void onAttachComplete(int attachResult);
}
