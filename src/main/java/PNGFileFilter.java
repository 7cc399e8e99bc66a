/**
 * Limits the chooser to folders and .png files, case-sensitively.
 */
public class PNGFileFilter extends BSFileFilter {
	public PNGFileFilter() {
		super(".png");
	}
}
