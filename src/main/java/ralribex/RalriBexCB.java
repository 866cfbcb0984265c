package ralribex;

/**
 * Implemented by the Activity given to RalriBex. Calls arrive as onStartFocus, onFocus,
 * onPicture, then onProcessStatus.
 */
public interface RalriBexCB {
	public void onFocus(boolean focus);
	public void onStartFocus();
	public void onProcessStatus(boolean passed);
	public void onPicture();
}
