import java.io.IOException;

public final class JavaProcess {



	private JavaProcess() {

	}



	// Starts klass's main in a new JVM with additionalClassPaths added to the class path, waits and returns its exit code
	public static int exec(Class<?> klass, String additionalClassPaths)
			throws IOException, InterruptedException {

		String separator = System.getProperty("file.separator");
		String java = System.getProperty("java.home") + separator + "bin" + separator + "java";
		String classPath = System.getProperty("java.class.path") + System.getProperty("path.separator") + additionalClassPaths;
		// Runs the same java binary as this JVM and shares its console. Blocks until the child
		// exits.
		Process process = new ProcessBuilder(java, "-cp", classPath, klass.getName()).inheritIO().start();
		return process.waitFor();

	}

}
