/*
 * Checks that JavaProcess.exec runs a class in a new Java process, using the folder or jar the
 * test classes came from as its path, and returns that process's exit code.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class JavaProcessTest {
	public static class ExitWith42 {
		public static void main(String[] args) {
			System.exit(42);
		}
	}

	@Test(timeout = 60000)
	public void execRunsTheClassInANewJavaAndReturnsItsExitCode() throws Exception {
		String testClasses = new File(ExitWith42.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();

		assertEquals(42, JavaProcess.exec(ExitWith42.class, testClasses));
	}
}
