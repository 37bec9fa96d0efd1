package de.dalrefen.common.system;

import de.dalrefen.common.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Only static helpers, so the class cannot be instantiated.
 */
public final class ProcessUtil {
	private ProcessUtil() {
		// do nothing
	}
	
	/**
	 * Reads the stream to its end and returns its content as UTF-8 text, or null if reading fails.
	 */
	public static String getOutput(final InputStream is) {
		String result = null;
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Reads in 4096 byte chunks until read returns -1. A read of 0 bytes keeps looping.
			// The stream itself is not closed here.
			final byte[] buffer = new byte[4096];
			int r = 0;
			while ((r = is.read(buffer)) >= 0) {
				baos.write(buffer, 0, r);
			}
			baos.flush();
			baos.close();
			// Always decoded as UTF-8, whatever the platform charset is.
			result = new String(baos.toByteArray(), "UTF-8");
		} catch (final IOException e) {
			// On an IOException, any data already read is discarded and null is returned.
			result = null;
		}
		return result;
	}

	/**
	 * Collects the process's output and waits for it to exit, preferring the error stream on a non-zero exit value.
	 */
	public static ProcessResult getResult(final Process p) throws InterruptedException {
		ProcessResult result = null;
		// Both streams are read to their end while the child runs, stderr on a thread of its own,
		// so a child that writes more than a pipe holds never blocks on it.
		final String[] error = new String[1];
		final Thread errorReader = new Thread(() -> error[0] = ProcessUtil.getOutput(p.getErrorStream()));
		errorReader.start();
		final String stdout = ProcessUtil.getOutput(p.getInputStream());
		errorReader.join();
		final int exitValue = p.waitFor();
		String output = null;
		// Exit 0 takes stdout and falls back to stderr when that is null or empty. A non-zero exit
		// takes stderr first and falls back to stdout. Only one stream ends up in the result.
		if (exitValue == 0) {
			output = stdout;
			if (StringUtil.isNullOrEmpty(output)) {
				output = error[0];
			}
		} else {
			output = error[0];
			if (StringUtil.isNullOrEmpty(output)) {
				output = stdout;
			}
		}
		result = new ProcessResult(p, exitValue, output);
		return result;
	}

	/**
	 * Executes the command in separat child process and waits for exit. Returns result of process.
	 * @param command Command to run in separat process.
	 * @return Result of process.
	 * @throws IOException Throws when a process cannot be created.
	 * @throws InterruptedException Throws when the current thread of execution is interrupted while it is waiting for the process to finish.
	 */
	public static ProcessResult syncExec(final String command) throws IOException, InterruptedException {
		// Null envp and dir make the child inherit the environment and the working directory.
		return ProcessUtil.syncExec(command, null, null);
	}

	/**
	 * Executes the command with specified enviroment in separat child process and waits for exit. Returns result of process.
	 * @param command Command to run in separat process.
	 * @param envp Array of strings, each element of which has environment variable settings in the format name=value, or null if the subprocess should inherit the environment of the current process.
	 * @return Result of process.
	 * @throws IOException Throws when a process cannot be created.
	 * @throws NullPointerException Throws when command is NULL.
     * @throws IllegalArgumentException Throws when command is empty.
	 * @throws InterruptedException Throws when the current thread of execution is interrupted while it is waiting for the process to finish.
	 */
	public static ProcessResult syncExec(final String command, final String[] envp) throws IOException, NullPointerException, IllegalArgumentException, InterruptedException {
		return ProcessUtil.syncExec(command, envp, null);
	}

    /**
     * Executes the command with specified enviroment in separat child process and waits for exit. Returns result of process.
     * @param command Command to run in separat process.
     * @param envp Array of strings, each element of which has environment variable settings in the format name=value, or null if the subprocess should inherit the environment of the current process.
     * @param dir The working directory of the subprocess, or null if the subprocess should inherit the working directory of the current process.
     * @return Result of process.
     * @throws IOException Throws when a process cannot be created.
     * @throws NullPointerException Throws when command is NULL.
     * @throws IllegalArgumentException Throws when command is empty.
     * @throws InterruptedException Throws when the current thread of execution is interrupted while it is waiting for the process to finish.
     */
    public static ProcessResult syncExec(final String command, final String[] envp, final File dir) throws IOException, InterruptedException {
        // Runtime.exec(String) splits the command on whitespace and ignores quotes, e.g. "ls my
        // dir" becomes three tokens.
        final Process p = Runtime.getRuntime().exec(command, envp, dir);
        return ProcessUtil.getResult(p);
    }

    /**
     * Executes the command with specified enviroment in separat child process and waits for exit. Returns result of process.
     * @param cmdarray Array containing the command to call and its arguments.
     * @param envp Array of strings, each element of which has environment variable settings in the format name=value, or null if the subprocess should inherit the environment of the current process.
     * @return Result of process.
     * @throws IOException Throws when a process cannot be created.
     * @throws NullPointerException Throws when command is NULL.
     * @throws IllegalArgumentException Throws when command is empty.
     * @throws InterruptedException Throws when the current thread of execution is interrupted while it is waiting for the process to finish.
     */
    public static ProcessResult syncExec(final String[] cmdarray, final String[] envp) throws IOException, InterruptedException {
        return ProcessUtil.syncExec(cmdarray, envp, null);
    }

    /**
     * Executes the command with specified enviroment in separat child process and waits for exit. Returns result of process.
     * @param cmdarray Array containing the command to call and its arguments.
     * @param envp Array of strings, each element of which has environment variable settings in the format name=value, or null if the subprocess should inherit the environment of the current process.
     * @param dir The working directory of the subprocess, or null if the subprocess should inherit the working directory of the current process.
     * @return Result of process.
     * @throws IOException Throws when a process cannot be created.
     * @throws NullPointerException Throws when command is NULL.
     * @throws IllegalArgumentException Throws when command is empty.
     * @throws InterruptedException Throws when the current thread of execution is interrupted while it is waiting for the process to finish.
     */
    public static ProcessResult syncExec(final String[] cmdarray, final String[] envp, final File dir) throws IOException, InterruptedException {
        // Each array element is passed as exactly one argument, without being split.
        final Process p = Runtime.getRuntime().exec(cmdarray, envp, dir);
        return ProcessUtil.getResult(p);
    }

    /**
     * Executes the command with specified enviroment in separat child process and waits for exit. Returns result of process.
     * @param cmdarray Array containing the command to call and its arguments.
     * @return Result of process.
     * @throws IOException Throws when a process cannot be created.
     * @throws NullPointerException Throws when command is NULL.
     * @throws IllegalArgumentException Throws when command is empty.
     * @throws InterruptedException Throws when the current thread of execution is interrupted while it is waiting for the process to finish.
     */
    public static ProcessResult syncExec(final String[] cmdarray) throws IOException, InterruptedException {
            return ProcessUtil.syncExec(cmdarray, null, null);
    }
    
}
