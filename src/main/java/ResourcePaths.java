/**
 * Lists resource paths in a public static array that any code can change.
 */
public final class ResourcePaths
{

	public static String RESOURCE_PATHS[] = {
			"/s1.mmf",
			"/s2.mmf",
			"/s3.mmf",
			"/s4.mmf",
			"/s5.mmf",
			
			"/scc.mmf",
			"/sco.mmf",
			
			"/err.mmf",
			"/intro.mmf",
			"/bc.mmf"
	};
}
