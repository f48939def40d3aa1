package unnamed;

/**
 * Gameplay tuning values
 *
 */
public final class Config {
	public static int maxScore = 999999;
	public static int maxLevel = 10;
	public static int skillSlots = 10;
	public static int maxTime = 99999;

	/**
	 * Starting values and caps read by gameplay code; byte fields must stay within -128 to 127.
	 */
	public static byte startHealth = 60;
	public static short startLives = 999;
	public static short startAmmo = 999;
	public static short startEnergy = 999;
	public static short startShield = 999;
	public static short startGold = 999;
	public static short startKeys = 999;

	public static int maxPoints = 99999;
	public static short maxCount = 9999;
	public static int maxDistance = 99999;

	/**
	 * Level and rank bounds used as limits elsewhere.
	 */
	public static short minLevel = (short) 1;
	public static byte maxRank = 99;
	public static byte minRank = 1;
}
