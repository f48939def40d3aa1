package unnamed;

/**
 * Text loading and localization hook
 *
 */
public final class TextLoader {
	public static void loadText() {
		// The result is not kept here.
		GameUtil.readStringArray("/text.dat");
	}

	/**
	 * Returns the text unchanged.
	 */
	public static String localize(String beforeEditText) {
		return beforeEditText;
	}
}
