/*
 * An empty public class with no fields, methods or state.
 */
package quatezo.android.app.white_label;

public class DataBindingTriggerClass {

}
