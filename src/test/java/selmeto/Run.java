package selmeto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs DOCmerge as a user does: a separate java process in a working folder.
 */
class Run {

	final int rc;
	final String out, err;

	private Run(int prc, String pout, String perr) { rc = prc; out = pout; err = perr; }

	static Run docmerge(Path pDir, String... pArgs) throws Exception
	{
		List<String> ajCmd = new ArrayList<String>();
		ajCmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		ajCmd.add("-cp");
		ajCmd.add(System.getProperty("java.class.path"));
		ajCmd.add("selmeto.DOCmerge");
		for (String ast : pArgs) { ajCmd.add(ast); }
		Path ajOut = Files.createTempFile("out", ".txt"), ajErr = Files.createTempFile("err", ".txt");
		Process ajP = new ProcessBuilder(ajCmd).directory(pDir.toFile())
			.redirectOutput(ajOut.toFile()).redirectError(ajErr.toFile()).start();
		int ainRc = ajP.waitFor();
		return new Run(ainRc, Files.readString(ajOut, StandardCharsets.UTF_8), Files.readString(ajErr, StandardCharsets.UTF_8));
	}

	static void write(Path pDir, String pName, String pText) throws Exception
	{
		Files.write(pDir.resolve(pName), pText.getBytes(StandardCharsets.UTF_8));
	}

	static String read(Path pDir, String pName) throws Exception
	{
		return Files.readString(pDir.resolve(pName), StandardCharsets.UTF_8);
	}

	/** The example files of the repository, copied into the working folder. */
	static void example(Path pDir, String... pNames) throws Exception
	{
		for (String ast : pNames) { Files.copy(Path.of("example", ast), pDir.resolve(ast)); }
	}
}
