import java.io.IOException;

public final class JavaProcess {



	private JavaProcess() {

	}



	// Stub: launches nothing and always returns 1
	public static int exec(Class<Object> klass, String additionalClassPaths)
			throws IOException, InterruptedException {

		return 1;

	}

}
