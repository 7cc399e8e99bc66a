/*
 * Lets a Swing file chooser show folders and files ending in one extension, Main.HorseExtension
 * unless another is given; matching is case-sensitive.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

public class BSFileFilter extends FileFilter {
	String extension;

	public BSFileFilter() {
		this(Main.HorseExtension);
	}

	BSFileFilter(String extension) {
		this.extension = extension;
	}

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().endsWith(extension);
	}

	public String getDescription() {
		return "*" + extension;
	}
}
