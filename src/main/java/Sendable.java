/**
 * Declares three calls: send initial data, read it given an elapsed time, and set names given an
 * elapsed time.
 */
public interface Sendable {
	public void sendInitial();
	public int getInitial(double elapsed);
	public boolean setNames(double elapsed);
}
