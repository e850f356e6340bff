/*
 * Replacement of the Android-Wheel library (kankan.wheel), which no registry serves: only the
 * members this app calls, written from its callers.
 */
package kankan.wheel.widget;

/**
 * Told when the current item of a wheel changes.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
