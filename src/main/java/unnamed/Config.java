package unnamed;

/**
 * Gameplay tuning values
 *
 */
public final class Config {
	public static int maxGold = 999999;
	public static int maxSkillLevel = 10;
	public static int skillSlots = 10;
	public static int maxExpToNext = 99999;

	/**
	 * Caps read by gameplay code; byte fields must stay within -128 to 127.
	 */
	public static byte maxHeroLevel = 60;
	public static short maxStrength = 999;
	public static short maxConstitution = 999;
	public static short maxWisdom = 999;
	public static short maxAgility = 999;
	public static short maxFortune = 999;
	public static short startKeys = 999;

	public static int maxMonsterAttack = 99999;
	public static short maxMonsterSpeed = 9999;
	public static int maxDamage = 99999;

	/**
	 * Damage and hit chance bounds.
	 */
	public static short minDamage = (short) 1;
	public static byte maxHitChance = 99;
	public static byte minHitChance = 1;
}
