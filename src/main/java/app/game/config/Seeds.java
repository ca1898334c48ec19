package app.game.config;

/**
 * The signing values that CompatHelper.hasAppId accepts. The accepted values are not in this tree,
 * so it holds none, and every game runs as the demo.
 */
public final class Seeds {
	/**
	 * An empty array, not null, so lookups over it find nothing.
	 */
	public static final int[] seedValues = {};
}
