import java.io.File;
import java.io.IOException;

public final class JavaProcess {



	private JavaProcess() {

	}



	// Starts klass's main in a new JVM with additionalClassPaths added to the class path, waits and returns its exit code
	public static int exec(Class<Object> klass, String additionalClassPaths)
			throws IOException, InterruptedException {

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String classPath = System.getProperty("java.class.path") + File.pathSeparator + additionalClassPaths;
		Process process = new ProcessBuilder(java, "-cp", classPath, klass.getName()).inheritIO().start();
		return process.waitFor();

	}

}
