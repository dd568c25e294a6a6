/**
 * Holds shared static lookup data that other code reads and assigns directly. frameSequences is
 * filled inline with six groups of four variants, each a list of short byte index sequences; the
 * remaining arrays start without contents.
 */
public class LookupTables
{
	// Each group holds four variants, each made of short index sequences.
	public static final byte[][][][] frameSequences =
		{
		{
			{{5},{6,7,8,9}},
			{{0},{1,2,3,4}},
			{{0},{1,2,3,4}},
			{{5},{6,7,8,9}}
		},
		{
			{{5},{4,5,6,5},{3,8,9,10,11,12,13},{13,13,13},{13,12,11,10,9,14,15,16,17,18,19}},
			{{3},{3,2,1,0},{3,8,9,10,11,12,13},{13,13,13},{13,12,11,10,9,14,15,16,17,18,19}},
			{{3},{3,2,1,0},{3,8,9,10,11,12,13},{13,13,13},{13,12,11,10,9,14,15,16,17,18,19}},
			{{5},{4,5,6,5},{3,8,9,10,11,12,13},{13,13,13},{13,12,11,10,9,14,15,16,17,18,19}}
		},
		{
			{{3,4,5,4},{3,4,5,4}},
			{{0,1,2,1},{0,1,2,1}},
			{{0,1,2,1},{0,1,2,1}},
			{{3,4,5,4},{3,4,5,4}}
		},
		{
			{{2,2},{4,3,1,0,4,3,1,0,2,2,2,2}},
			{{2,2},{4,3,1,0,4,3,1,0,2,2,2,2}},
			{{2,2},{4,3,1,0,4,3,1,0,2,2,2,2}},
			{{2,2},{4,3,1,0,4,3,1,0,2,2,2,2}}
		},
		{
			{{0},{1,2}},
			{{0},{1,2}},
			{{0},{1,2}},
			{{0},{1,2}}
		},
		{
			{{2,2},{1,0,1,2,3,4,3}},
			{{2,2},{1,0,1,2,3,4,3}},
			{{2,2},{1,0,1,2,3,4,3}},
			{{2,2},{1,0,1,2,3,4,3}}
		}
		};

	/**
	 * Has no initializer, so it stays null until some code assigns it; index it only after that.
	 */
	public static short[][][] actorTable;
	public static short[][][] shortTableB;
	/**
	 * Also null until assigned, like the two short tables above.
	 */
	public static byte[][] stageLayouts;

	/**
	 * Starts as an empty array rather than null, so length checks and loops over it work before
	 * any entry is stored.
	 */
	public static String[] entries = new String[0];



}
