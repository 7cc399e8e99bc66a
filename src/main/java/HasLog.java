/*
 * Something that supplies a log by name and hears of added names.
 */
import java.io.IOException;

public interface HasLog {
	public String getLog(String name) throws IOException;
	public void nameAdded(int num, String name);
}
