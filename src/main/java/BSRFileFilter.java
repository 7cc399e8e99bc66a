/**
 * Limits the chooser to folders and files ending in Main.ruleExtension.
 */
public class BSRFileFilter extends BSFileFilter {
	public BSRFileFilter() {
		super(Main.ruleExtension);
	}
}
