public interface Sendable {
	public void sendInitial();
	public int getInitial(double ws);
	public boolean setNames(double wp);
}
